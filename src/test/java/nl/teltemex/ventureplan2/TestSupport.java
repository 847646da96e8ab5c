package nl.teltemex.ventureplan2;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import nl.knowledgeplaza.util.ConfigurationProperties;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Each test class runs in a JVM of its own (see the pom), loads the configuration of its side and
 * gets a fresh database from the shipped schema.
 */
final class TestSupport
{
    static final String DAEMON = "config/daemon.properties";
    static final String WEB = "config/web.properties";
    static final String BASE = "http://localhost:8080/vp2/";
    static final Path DOCSTORE = Path.of("target/docstore");

    static void setUp(String pConfig) throws Exception
    {
        System.setProperty("ConfigurationProperties.file", pConfig);
        try (Connection lConnection = connection(); Statement lStatement = lConnection.createStatement()) {
            lStatement.execute("DROP SCHEMA IF EXISTS public, vp_koppelingen, vp_documents CASCADE; CREATE SCHEMA public");
            lStatement.execute(Files.readString(Path.of("sql/schema.sql")));
        }
    }

    /**
     * The project's webapp with the stand-ins of the hosts, as mvn jetty:run deploys it. It runs
     * until the test class's JVM ends.
     */
    static Server startJetty() throws Exception
    {
        WebAppContext lContext = new WebAppContext("src/main/webapp", "/vp2");
        lContext.setOverrideDescriptor("stubs/override-web.xml");
        lContext.setParentLoaderPriority(true);
        Server lServer = new Server(8080);
        lServer.setHandler(lContext);
        lServer.start();
        return lServer;
    }

    static Connection connection() throws SQLException
    {
        ConfigurationProperties lConfig = ConfigurationProperties.get();
        return DriverManager.getConnection(lConfig.get("vp2.url"), lConfig.get("vp2.username"), lConfig.get("vp2.password"));
    }

    /**
     * Runs the statement; for an INSERT ... RETURNING (or a query) it answers the first value.
     */
    static Object sql(String pSql, Object... pParams) throws SQLException
    {
        try (Connection lConnection = connection(); PreparedStatement lStatement = lConnection.prepareStatement(pSql)) {
            for (int i = 0; i < pParams.length; i++) {
                lStatement.setObject(i + 1, pParams[i]);
            }
            if (!lStatement.execute()) {
                return lStatement.getUpdateCount();
            }
            try (ResultSet lResult = lStatement.getResultSet()) {
                return lResult.next() ? lResult.getObject(1) : null;
            }
        }
    }

    static HttpURLConnection get(String pPath) throws IOException
    {
        HttpURLConnection lConnection = (HttpURLConnection) new URL(BASE + pPath).openConnection();
        lConnection.getResponseCode();
        return lConnection;
    }

    static String pdfText(byte[] pPdf) throws IOException
    {
        try (PDDocument lDocument = Loader.loadPDF(pPdf)) {
            return new PDFTextStripper().getText(lDocument);
        }
    }

    private TestSupport()
    {
    }
}
