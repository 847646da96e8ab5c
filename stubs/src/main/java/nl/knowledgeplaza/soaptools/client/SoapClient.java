/*
 * Stand-in for SoapClient of the knowledgeplaza soaptools library, which is not available: sends a
 * SOAP 1.1 request to the service of a WSDL URL (the URL without its query) with HTTP basic
 * credentials, and answers the content of the response body.
 */
package nl.knowledgeplaza.soaptools.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SoapClient
{
    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private final String iEndpoint;
    private String iUsername = null;
    private String iPassword = null;

    public SoapClient(String pWsdl)
    {
        int lQuery = pWsdl.indexOf('?');
        iEndpoint = lQuery < 0 ? pWsdl : pWsdl.substring(0, lQuery);
    }

    public void setUsername(String pUsername)
    {
        iUsername = pUsername;
    }

    public void setPassword(String pPassword)
    {
        iPassword = pPassword;
    }

    /**
     * @param pParameters its root element's children become the children of the operation element
     * @return the first element of the response body, as a document of its own
     * @throws IOException on a transport error or a SOAP Fault
     */
    public Document invoke(String pOperation, Document pParameters) throws IOException, DocumentException
    {
        Document lRequest = DocumentHelper.createDocument();
        Element lOperation = lRequest.addElement("soapenv:Envelope", SOAP_NS)
                .addElement("soapenv:Body", SOAP_NS).addElement(pOperation);
        for (Element lParameter : pParameters.getRootElement().elements()) {
            lOperation.add(lParameter.createCopy());
        }

        HttpURLConnection lConnection = (HttpURLConnection) new URL(iEndpoint).openConnection();
        lConnection.setDoOutput(true);
        lConnection.setRequestMethod("POST");
        lConnection.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
        lConnection.setRequestProperty("SOAPAction", "\"" + pOperation + "\"");
        if (iUsername != null && iPassword != null) {
            String lCredentials = iUsername + ":" + iPassword;
            lConnection.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString(lCredentials.getBytes(StandardCharsets.UTF_8)));
        }
        try (OutputStream lOut = lConnection.getOutputStream()) {
            lOut.write(lRequest.asXML().getBytes(StandardCharsets.UTF_8));
        }
        // a Fault comes with status 500, its envelope in the error stream
        InputStream lIn = lConnection.getResponseCode() < 400 ? lConnection.getInputStream() : lConnection.getErrorStream();
        if (lIn == null) {
            throw new IOException("SOAP call " + pOperation + " answered " + lConnection.getResponseCode());
        }
        Document lResponse;
        try (InputStream lBody = lIn) {
            lResponse = new SAXReader().read(lBody);
        }
        Element lBody = lResponse.getRootElement().element("Body");
        Element lContent = lBody == null || lBody.elements().isEmpty() ? null : lBody.elements().get(0);
        if (lContent == null || "Fault".equals(lContent.getName())) {
            throw new IOException("SOAP call " + pOperation + " failed: "
                    + (lContent == null ? lConnection.getResponseCode() : lContent.elementText("faultstring")));
        }
        return DocumentHelper.createDocument(lContent.createCopy());
    }
}
