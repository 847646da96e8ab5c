/*
 * Stand-in for SheetMerge of the buildersenperformers docmerge library, which is not available:
 * writes the rows of each CSV file, from the first row on, into the sheet of the same name of an
 * .xlsx template. Numbers become numeric cells. Apache POI and commons-csv do the work.
 */
package nl.buildersenperformers.docmerge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class SheetMerge
{
    public void merge(File pTemplate, Map<String, File> pCsvPerSheet, File pOut) throws DocMergeException
    {
        try (InputStream lIn = new FileInputStream(pTemplate); XSSFWorkbook lWorkbook = new XSSFWorkbook(lIn)) {
            for (Map.Entry<String, File> lEntry : pCsvPerSheet.entrySet()) {
                Sheet lSheet = lWorkbook.getSheet(lEntry.getKey());
                if (lSheet == null) {
                    lSheet = lWorkbook.createSheet(lEntry.getKey());
                }
                try (Reader lCsv = Files.newBufferedReader(lEntry.getValue().toPath(), StandardCharsets.UTF_8)) {
                    int lRowNr = 0;
                    for (CSVRecord lRecord : CSVFormat.DEFAULT.parse(lCsv)) {
                        Row lRow = lSheet.getRow(lRowNr) == null ? lSheet.createRow(lRowNr) : lSheet.getRow(lRowNr);
                        for (int i = 0; i < lRecord.size(); i++) {
                            String lValue = lRecord.get(i);
                            try {
                                lRow.createCell(i).setCellValue(Double.parseDouble(lValue));
                            } catch (NumberFormatException e) {
                                lRow.createCell(i).setCellValue(lValue);
                            }
                        }
                        lRowNr++;
                    }
                }
            }
            try (OutputStream lOut = new FileOutputStream(pOut)) {
                lWorkbook.write(lOut);
            }
        } catch (IOException e) {
            throw new DocMergeException(e);
        }
    }
}
