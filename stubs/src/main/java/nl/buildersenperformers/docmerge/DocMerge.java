/*
 * Stand-in for DocMerge of the buildersenperformers docmerge library, which is not available: each
 * «NAME» in the text of a .docx template (body and tables) becomes the text of the first NAME
 * element of the data XML, or nothing when the data has none. Apache POI does the .docx work.
 */
package nl.buildersenperformers.docmerge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * The stream merge parses the template with POI and the data with dom4j, fills the body paragraphs
 * and then the paragraphs of each table cell, and writes the result. The file merge only opens the
 * three files and delegates to it. Read and parse failures come out wrapped in DocMergeException.
 * A paragraph that holds a field keeps only its first run.
 */
public class DocMerge
{
    private static final Pattern FIELD = Pattern.compile("«([^«»]+)»");

    public void merge(InputStream pTemplate, InputStream pData, OutputStream pOut) throws DocMergeException
    {
        try (XWPFDocument lDocument = new XWPFDocument(pTemplate)) {
            Document lData = new SAXReader().read(pData);
            for (XWPFParagraph lParagraph : lDocument.getParagraphs()) {
                merge(lParagraph, lData);
            }
            for (XWPFTable lTable : lDocument.getTables()) {
                for (XWPFTableRow lRow : lTable.getRows()) {
                    for (XWPFTableCell lCell : lRow.getTableCells()) {
                        for (XWPFParagraph lParagraph : lCell.getParagraphs()) {
                            merge(lParagraph, lData);
                        }
                    }
                }
            }
            lDocument.write(pOut);
        } catch (IOException | DocumentException e) {
            throw new DocMergeException(e);
        }
    }

    public void merge(File pTemplate, File pData, String pOutPath) throws DocMergeException
    {
        try (InputStream lTemplate = new FileInputStream(pTemplate);
             InputStream lData = new FileInputStream(pData);
             OutputStream lOut = new FileOutputStream(pOutPath)) {
            merge(lTemplate, lData, lOut);
        } catch (IOException e) {
            throw new DocMergeException(e);
        }
    }

    /**
     * A field may be spread over several runs, so the merged text goes into the first run.
     */
    private void merge(XWPFParagraph pParagraph, Document pData)
    {
        Matcher lField = FIELD.matcher(pParagraph.getText());
        if (!lField.find()) {
            return;
        }
        StringBuffer lText = new StringBuffer();
        do {
            Element lValue = findFirst(pData.getRootElement(), lField.group(1));
            lField.appendReplacement(lText, Matcher.quoteReplacement(lValue == null ? "" : lValue.getText()));
        } while (lField.find());
        lField.appendTail(lText);

        List<XWPFRun> lRuns = pParagraph.getRuns();
        for (int i = lRuns.size() - 1; i > 0; i--) {
            pParagraph.removeRun(i);
        }
        lRuns.get(0).setText(lText.toString(), 0);
    }

    private Element findFirst(Element pElement, String pName)
    {
        if (pElement.getName().equals(pName)) {
            return pElement;
        }
        for (Element lChild : pElement.elements()) {
            Element lFound = findFirst(lChild, pName);
            if (lFound != null) {
                return lFound;
            }
        }
        return null;
    }
}
