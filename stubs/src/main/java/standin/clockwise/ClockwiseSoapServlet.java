/*
 * Stand-in for the SOAP interface of the Clockwise service, an outside server that cannot be had
 * here; keeps its records in memory, per kind (Project, Klant, Contactpersoon, Koppeling). The
 * operation is the first element of the body: get<Kind> (ID) answers <RECORD>; search<Kind>
 * answers <RESULTS> with an <item> per record matching every QUERYPARTS NAME/VALUE; insert<Kind>
 * stores the RECORD with a new ID, CTIME, CUSER, MTIME, MUSER and answers <ID>; update<Kind> sets
 * the fields of the RECORD on the record with its ID and answers <ID>. Records are flat elements.
 * Requests need the configured HTTP basic credentials; errors answer a SOAP Fault.
 */
package standin.clockwise;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class ClockwiseSoapServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Pattern OPERATION = Pattern.compile("(get|search|insert|update)(Project|Klant|Contactpersoon|Koppeling)");
    private final Map<String, Map<String, Element>> iRecords = new LinkedHashMap<String, Map<String, Element>>();
    private int iNextId = 1;

    @Override
    protected synchronized void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
    {
        Document lReply = DocumentHelper.createDocument();
        Element lBody = lReply.addElement("soapenv:Envelope", SOAP_NS).addElement("soapenv:Body", SOAP_NS);
        pResponse.setContentType("text/xml;charset=UTF-8");
        try {
            String lCredentials = getInitParameter("username") + ":" + getInitParameter("password");
            if (!("Basic " + Base64.getEncoder().encodeToString(lCredentials.getBytes(StandardCharsets.UTF_8)))
                    .equals(pRequest.getHeader("Authorization"))) {
                throw new IllegalArgumentException("Not authorised");
            }
            Element lOperation = new SAXReader().read(pRequest.getInputStream()).getRootElement().element("Body").elements().get(0);
            Matcher lMatcher = OPERATION.matcher(lOperation.getName());
            if (!lMatcher.matches()) {
                throw new IllegalArgumentException("Unknown operation " + lOperation.getName());
            }
            Map<String, Element> lRecords = iRecords.computeIfAbsent(lMatcher.group(2), pKey -> new LinkedHashMap<String, Element>());
            Element lResponse = lBody.addElement(lOperation.getName() + "Response");
            switch (lMatcher.group(1)) {
            case "get":
                lResponse.add(find(lRecords, lOperation.elementText("ID")).createCopy());
                break;
            case "search":
                search(lRecords, lOperation, lResponse.addElement("RESULTS"));
                break;
            case "insert":
                Element lRecord = record(lOperation).createCopy();
                String lId = String.valueOf(iNextId++);
                set(lRecord, "ID", lId);
                set(lRecord, "CTIME", String.valueOf(System.currentTimeMillis()));
                set(lRecord, "CUSER", getInitParameter("username"));
                stamp(lRecord);
                lRecords.put(lId, lRecord);
                lResponse.addElement("ID").setText(lId);
                break;
            default:
                Element lChanges = record(lOperation);
                Element lStored = find(lRecords, lChanges.elementText("ID"));
                for (Element lField : lChanges.elements()) {
                    set(lStored, lField.getName(), lField.getText());
                }
                stamp(lStored);
                lResponse.addElement("ID").setText(lStored.elementText("ID"));
            }
        } catch (DocumentException | RuntimeException e) {
            lBody.clearContent();
            Element lFault = lBody.addElement("soapenv:Fault", SOAP_NS);
            lFault.addElement("faultcode").setText("soapenv:Client");
            lFault.addElement("faultstring").setText(String.valueOf(e.getMessage()));
            pResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        pResponse.getOutputStream().write(lReply.asXML().getBytes(StandardCharsets.UTF_8));
    }

    private void search(Map<String, Element> pRecords, Element pOperation, Element pResults)
    {
        Element lQuery = pOperation.element("QUERY");
        int lMax = Integer.parseInt(lQuery.elementTextTrim("MAXRESULTS"));
        for (Element lRecord : pRecords.values()) {
            boolean lMatch = true;
            for (Element lPart : lQuery.element("QUERYPARTS").elements("item")) {
                lMatch &= lPart.elementTextTrim("VALUE").equals(lRecord.elementText(lPart.elementTextTrim("NAME")));
            }
            if (lMatch && pResults.elements().size() < lMax) {
                Element lItem = pResults.addElement("item");
                for (Element lField : lRecord.elements()) {
                    lItem.add(lField.createCopy());
                }
            }
        }
    }

    private Element record(Element pOperation)
    {
        Element lRecord = pOperation.element("RECORD");
        if (lRecord == null) {
            throw new IllegalArgumentException("No RECORD given");
        }
        return lRecord;
    }

    private Element find(Map<String, Element> pRecords, String pId)
    {
        Element lRecord = pRecords.get(pId);
        if (lRecord == null) {
            throw new IllegalArgumentException("No record with ID " + pId);
        }
        return lRecord;
    }

    private void stamp(Element pRecord)
    {
        set(pRecord, "MTIME", String.valueOf(System.currentTimeMillis()));
        set(pRecord, "MUSER", getInitParameter("username"));
    }

    private void set(Element pRecord, String pField, String pValue)
    {
        Element lField = pRecord.element(pField);
        (lField == null ? pRecord.addElement(pField) : lField).setText(pValue);
    }
}
