package nl.teltemex.ventureplan2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Requests the MergePreview servlet under the web config and checks the merged download. setUp
 * inserts three doctypes, two gen_document templates, and two documents of doctype 1, each with
 * two versions and one vp_doc_templates link. The P_DOCTYPE_ID value is expected to lead through
 * that link to a doctype whose test_dataurl JSON names the data URL. With RenderAs pdf, that
 * doctype also sets the output format.
 */
class MergePreviewTest
{

    @BeforeAll
    static void setUp() throws Exception
    {
        TestSupport.setUp(TestSupport.WEB);
        TestSupport.startJetty();
        TestSupport.sql("INSERT INTO vp_doctype (doctype_id, doctype_code) VALUES (1, 'TEMPLATE')");
        TestSupport.sql("INSERT INTO vp_doctype (doctype_id, doctype_code, test_dataurl) VALUES (2, 'OFFERTE', '{\"Word\": \"cheyenne?cddid=vp2.offerte&P_ID=21\"}')");
        TestSupport.sql("INSERT INTO vp_doctype (doctype_id, doctype_code, test_dataurl) VALUES (3, 'OFFERTE_PDF', '{\"Word\": \"cheyenne?cddid=vp2.offerte&P_ID=22\", \"RenderAs\": \"pdf\"}')");
        // the template document has an older and a newer version; the newest is active
        TestSupport.sql("INSERT INTO gen_document (doc_id, name) VALUES (1, 'overzicht.xlsx'), (2, 'offerte.docx')");
        for (int lDoc = 1; lDoc <= 2; lDoc++) {
            TestSupport.sql("INSERT INTO vp_document (doc_id, doctype_id, title) VALUES (?, 1, 'Offerte')", lDoc);
            // Each document has versions 1 and 2. The download is a .docx, so the newer version
            // leads to gen_document 2, offerte.docx.
            TestSupport.sql("INSERT INTO vp_doc_version VALUES (?, 1, 1), (?, 2, 2)", lDoc, lDoc);
            // Links document 1 to doctype 2 (data P_ID=21) and document 2 to doctype 3 (data
            // P_ID=22, pdf). That choice sets what each request below gets back.
            TestSupport.sql("INSERT INTO vp_doc_templates VALUES (?, ?)", lDoc, lDoc + 1);
        }
    }

    @Test
    void downloadsTheMergedTemplate() throws Exception
    {
        HttpURLConnection lResponse = TestSupport.get("MergePreview?P_DOCTYPE_ID=1");

        assertEquals(200, lResponse.getResponseCode());
        // The file name is the title 'Offerte' plus '_OUT' plus the template's extension '.docx'.
        assertEquals("attachment;filename=Offerte_OUT.docx", lResponse.getHeaderField("Content-Disposition"));
        try (XWPFWordExtractor lText = new XWPFWordExtractor(new XWPFDocument(lResponse.getInputStream()))) {
            assertTrue(lText.getText().contains("Offerte voor Klant 21"), lText.getText());
        }
    }

    @Test
    void downloadsAPdfWhenTheDataUrlSaysSo() throws Exception
    {
        HttpURLConnection lResponse = TestSupport.get("MergePreview?P_DOCTYPE_ID=2");

        assertEquals(200, lResponse.getResponseCode());
        assertEquals("application/pdf", lResponse.getContentType());
        // RenderAs pdf in doctype 3's data URL turns the response into a PDF, whose text is read
        // back with PDFBox.
        assertTrue(TestSupport.pdfText(lResponse.getInputStream().readAllBytes()).contains("Onderhoud ovens 22"));
    }
}
