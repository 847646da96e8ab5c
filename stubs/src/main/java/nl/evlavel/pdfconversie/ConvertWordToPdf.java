/*
 * Stand-in for ConvertWordToPdf of the evlavel pdfconversie library, which is not available: hands
 * the conversion of a .docx to PDF on to xdocreport's POI-to-PDF converter.
 */
package nl.evlavel.pdfconversie;

import java.io.InputStream;
import java.io.OutputStream;

import fr.opensagres.poi.xwpf.converter.pdf.PdfConverter;
import fr.opensagres.poi.xwpf.converter.pdf.PdfOptions;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

public class ConvertWordToPdf
{
    public static void convert(InputStream pDocx, OutputStream pPdf) throws Exception
    {
        try (XWPFDocument lDocument = new XWPFDocument(pDocx)) {
            PdfConverter.getInstance().convert(lDocument, pPdf, PdfOptions.create());
        }
    }
}
