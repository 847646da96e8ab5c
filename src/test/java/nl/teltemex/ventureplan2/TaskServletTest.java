package nl.teltemex.ventureplan2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Calls TaskServlet under the web config with a task_id and a URL-encoded next_url, then checks
 * the response, the task_status, and the file left in TestSupport.DOCSTORE. A docmerge task fills
 * the template named in url with data from data_url, a JSON naming a Word source or per-sheet
 * Excel sources, with an optional RenderAs pdf. A doccopy task stores the template as it is, and
 * other types fetch from the webapp. After the task, the response carries the content of next_url,
 * so each call passes NEXT or a variant. setUp adds the user, medewerker and document that each
 * task's doc_id 1 refers to.
 */
class TaskServletTest
{
    /**
     * Its body contains <status>klaar</status>, which the first test finds in the servlet's
     * response.
     */
    private static final String NEXT = "cheyenne?cddid=vp2.klaar";

    @BeforeAll
    static void setUp() throws Exception
    {
        TestSupport.setUp(TestSupport.WEB);
        TestSupport.startJetty();
        TestSupport.sql("INSERT INTO gen_ug (ug_name) VALUES ('jan')");
        TestSupport.sql("INSERT INTO vp_medewerker (ug_id) VALUES (1)");
        TestSupport.sql("INSERT INTO vp_document (medewerker_id, title) VALUES (1, 'Offerte')");
    }

    private static Object task(String pType, String pUrl, String pDataUrl, String pPath, String pFilename) throws Exception
    {
        // Every task gets doc_id 1, the vp_document inserted in setUp.
        return TestSupport.sql("INSERT INTO vp_task (task_type, url, data_url, docstore_path, filename, doc_id) VALUES (?, ?, ?, ?, ?, 1) RETURNING task_id",
                pType, pUrl, pDataUrl, pPath, pFilename);
    }

    private static HttpURLConnection run(Object pTaskId, String pNextUrl) throws Exception
    {
        // next_url is encoded once here; the last test checks that the servlet does not decode it
        // a second time.
        return TestSupport.get("TaskServlet?task_id=" + pTaskId + "&next_url=" + URLEncoder.encode(pNextUrl, StandardCharsets.UTF_8));
    }

    private static Object status(Object pTaskId) throws Exception
    {
        return TestSupport.sql("SELECT task_status FROM vp_task WHERE task_id = ?", pTaskId);
    }

    private static String wordText(Path pFile) throws Exception
    {
        // Both the stream and the extractor are closed once the text is read.
        try (InputStream lIn = Files.newInputStream(pFile); XWPFWordExtractor lText = new XWPFWordExtractor(new XWPFDocument(lIn))) {
            return lText.getText();
        }
    }

    @Test
    void mergesAWordTaskStoresItAndIncludesTheNextUrl() throws Exception
    {
        // %sid% appears in both url and data_url, and the merge is still expected to succeed.
        Object lTask = task("docmerge", "offerte.docx?sid=%sid%", "{\"Word\": \"cheyenne?cddid=vp2.offerte&P_ID=11&sid=%sid%\"}", "web/11", "offerte11.docx");

        HttpURLConnection lResponse = run(lTask, NEXT);

        assertEquals(200, lResponse.getResponseCode());
        assertTrue(lResponse.getContentType().startsWith("text/xml"));
        assertTrue(new String(lResponse.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("<status>klaar</status>"));
        assertEquals(1, status(lTask));
        // The result is written at docstore_path/filename, here web/11/offerte11.docx. The total
        // 1250,00 shows that the data from P_ID=11 reached the template.
        String lText = wordText(TestSupport.DOCSTORE.resolve("web/11/offerte11.docx"));
        assertTrue(lText.contains("Offerte voor Klant 11") && lText.contains("Totaal: 1250,00 euro"), lText);
    }

    @Test
    void rendersTheMergeAsPdfWhenAsked() throws Exception
    {
        Object lTask = task("docmerge", "offerte.docx", "{\"Word\": \"cheyenne?cddid=vp2.offerte&P_ID=12\", \"RenderAs\": \"pdf\"}", "web/12", "offerte12.docx");

        run(lTask, NEXT);

        assertEquals(1, status(lTask));
        // the template's table holds «OMSCHRIJVING»
        String lText = TestSupport.pdfText(Files.readAllBytes(TestSupport.DOCSTORE.resolve("web/12/offerte12.pdf")));
        assertTrue(lText.contains("Offerte voor Klant 12") && lText.contains("Onderhoud ovens 12"), lText);
    }

    @Test
    void writesTheCsvOfEachSheetIntoTheWorkbook() throws Exception
    {
        // The Excel data_url maps the sheet name Omzet to a CSV source. Toelichting, not named
        // there, keeps its template content.
        Object lTask = task("docmerge", "overzicht.xlsx", "{\"Excel\": {\"Omzet\": \"cheyenne?cddid=vp2.omzet\"}}", "web/13", "overzicht13.xlsx");

        run(lTask, NEXT);

        assertEquals(1, status(lTask));
        try (InputStream lIn = Files.newInputStream(TestSupport.DOCSTORE.resolve("web/13/overzicht13.xlsx"));
             XSSFWorkbook lWorkbook = new XSSFWorkbook(lIn)) {
            // Row index 2 is the third row; cell 0 holds the month as text and cell 1 the amount
            // as a number.
            assertEquals("februari", lWorkbook.getSheet("Omzet").getRow(2).getCell(0).getStringCellValue());
            assertEquals(1350.5, lWorkbook.getSheet("Omzet").getRow(2).getCell(1).getNumericCellValue());
            assertEquals("Omzet per maand", lWorkbook.getSheet("Toelichting").getRow(0).getCell(0).getStringCellValue());
        }
    }

    @Test
    void copiesADoccopyAndAMergeWithoutDataUrl() throws Exception
    {
        // A doccopy and a docmerge without a data_url are both expected to store the template
        // bytes unchanged, which the byte comparison checks.
        Object lCopy = task("doccopy", "offerte.docx?sid=%sid%", null, "web/14", "kopie14.docx");
        Object lNoData = task("docmerge", "overzicht.xlsx", null, "web/15", "kopie15.xlsx");

        run(lCopy, NEXT);
        run(lNoData, NEXT);

        assertEquals(1, status(lCopy));
        assertEquals(1, status(lNoData));
        assertArrayEquals(Files.readAllBytes(TestSupport.DOCSTORE.resolve("offerte.docx")), Files.readAllBytes(TestSupport.DOCSTORE.resolve("web/14/kopie14.docx")));
        assertArrayEquals(Files.readAllBytes(TestSupport.DOCSTORE.resolve("overzicht.xlsx")), Files.readAllBytes(TestSupport.DOCSTORE.resolve("web/15/kopie15.xlsx")));
    }

    @Test
    void fetchesOtherTypesFromCheyenne() throws Exception
    {
        Object lTask = task("report", "cddid=vp2.report&P_ID=16", null, "web/16", "rapport16.xml");
        // vp2.mail answers something other than a report, so this task ends in 9 while the one
        // before it ends in 1.
        Object lWrongType = task("report", "cddid=vp2.mail", null, "web/17", "rapport17.xml");

        run(lTask, NEXT);
        run(lWrongType, NEXT);

        assertEquals(1, status(lTask));
        assertTrue(Files.readString(TestSupport.DOCSTORE.resolve("web/16/rapport16.xml")).contains("Voortgangsrapport 16"));
        assertEquals(9, status(lWrongType));
    }

    @Test
    void aFailedDownloadEndsTheTaskInError() throws Exception
    {
        // missing.docx cannot be downloaded and vp2.unknown gives no data. Both tasks end in 9,
        // and no web/18 folder is created.
        Object lCopy = task("doccopy", "missing.docx", null, "web/18", "missing18.docx");
        Object lMerge = task("docmerge", "offerte.docx", "{\"Word\": \"cheyenne?cddid=vp2.unknown\"}", "web/19", "offerte19.docx");

        run(lCopy, NEXT);
        run(lMerge, NEXT);

        assertEquals(9, status(lCopy));
        assertEquals(9, status(lMerge));
        assertTrue(Files.notExists(TestSupport.DOCSTORE.resolve("web/18")));
    }

    @Test
    void refusesAnUnsafeNextUrlBeforeRunningTheTask() throws Exception
    {
        Object lTask = task("doccopy", "offerte.docx", null, "web/20", "kopie20.docx");

        // An empty value, an absolute URL to another host, a path leaving the context with .., and
        // a path into WEB-INF each get a 500.
        for (String lNextUrl : new String[] { "", "http://example.org/", "../other/cheyenne", "WEB-INF/web.xml" }) {
            assertEquals(500, run(lTask, lNextUrl).getResponseCode(), lNextUrl);
        }
        // A request with no parameters at all also gets a 500.
        assertEquals(500, TestSupport.get("TaskServlet").getResponseCode());
        // The status is still 0, so none of the refused requests ran the task.
        assertEquals(0, status(lTask));
    }

    @Test
    void includesTheNextUrlWithinTheContextAndDecodesItOnce() throws Exception
    {
        Object lTask = task("doccopy", "offerte.docx", null, "web/21", "kopie21.docx");

        // A plain relative path, one starting with /, and one starting with /vp2 all work. run
        // encodes a%2B once more, so the container's single decode gives back a%2B, and the
        // included request decodes that to a+b. A second decode by the servlet would turn it into
        // 'a b'.
        for (String lNextUrl : new String[] { "cheyenne?cddid=vp2.report&P_ID=a%2Bb", "/cheyenne?cddid=vp2.report&P_ID=a%2Bb", "/vp2/cheyenne?cddid=vp2.report&P_ID=a%2Bb" }) {
            HttpURLConnection lResponse = run(lTask, lNextUrl);
            assertEquals(200, lResponse.getResponseCode(), lNextUrl);
            String lBody = new String(lResponse.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(lBody.contains("<titel>Voortgangsrapport a+b</titel>"), lBody);
        }
        // The same task ran three times and ends in status 1.
        assertEquals(1, status(lTask));
    }
}
