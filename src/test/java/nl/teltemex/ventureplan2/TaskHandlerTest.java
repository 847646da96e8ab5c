package nl.teltemex.ventureplan2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs TaskHandler.Execute over report tasks queued in vp_task, then checks their task_status and
 * the files under TestSupport.DOCSTORE. Each test starts with an empty vp_task. Counting files in
 * the temp directory by prefix, before and after the run, shows that the run leaves no temporary
 * files behind.
 */
class TaskHandlerTest
{

    @BeforeAll
    static void setUp() throws Exception
    {
        TestSupport.setUp(TestSupport.DAEMON);
        TestSupport.startJetty();
    }

    @BeforeEach
    void noPendingTasks() throws Exception
    {
        // Without this, tasks left by the other test would be handled in the same run.
        TestSupport.sql("DELETE FROM vp_task");
    }

    private static Object task(String pUrl, String pPath, String pFilename) throws Exception
    {
        return TestSupport.sql("INSERT INTO vp_task (task_type, url, docstore_path, filename) VALUES ('report', ?, ?, ?) RETURNING task_id",
                pUrl, pPath, pFilename);
    }

    private static long tempFiles(String pPrefix) throws IOException
    {
        try (Stream<Path> lFiles = Files.list(Path.of(System.getProperty("java.io.tmpdir")))) {
            // Counts the entries of java.io.tmpdir by name prefix; 'rapport4' matches names
            // starting like rapport41.xml and rapport42.xml.
            return lFiles.filter(pFile -> pFile.getFileName().toString().startsWith(pPrefix)).count();
        }
    }

    @Test
    void producesThePendingDocumentsInTheDocstore() throws Exception
    {
        Object lFirst = task("cddid=vp2.report&P_ID=41", "handler/41", "rapport41.xml");
        Object lSecond = task("cddid=vp2.report&P_ID=42", "handler/42", "rapport42.xml");
        // The count before the run; an equal count afterwards shows that files with the tasks'
        // prefix were removed again.
        long lTempFiles = tempFiles("rapport4");

        new TaskHandler().Execute();

        assertEquals(lTempFiles, tempFiles("rapport4"));
        assertEquals(1, TestSupport.sql("SELECT task_status FROM vp_task WHERE task_id = ?", lFirst));
        assertEquals(1, TestSupport.sql("SELECT task_status FROM vp_task WHERE task_id = ?", lSecond));
        // The file is stored at docstore_path plus filename, here handler/42/rapport42.xml.
        String lStored = Files.readString(TestSupport.DOCSTORE.resolve("handler/42/rapport42.xml"));
        assertTrue(lStored.contains("<titel>Voortgangsrapport 42</titel>"), lStored);
    }

    @Test
    void aFetchOfAnotherTypeEndsIn9AndAFailedUploadIn8() throws Exception
    {
        // Neither of these fetches yields a report, and both are expected to end in status 9.
        Object lHtml = task("cddid=vp2.mail&NAAM=x", "handler/html", "mail.xml");
        Object lUnknown = task("cddid=vp2.unknown", "handler/unknown", "unknown.xml");
        // the docstore cannot store below a file
        Object lUpload = task("cddid=vp2.report&P_ID=43", "offerte.docx/43", "rapport43.xml");

        new TaskHandler().Execute();

        assertEquals(9, TestSupport.sql("SELECT task_status FROM vp_task WHERE task_id = ?", lHtml));
        assertEquals(9, TestSupport.sql("SELECT task_status FROM vp_task WHERE task_id = ?", lUnknown));
        // Path offerte.docx/43 would need a folder below an existing file, so only the upload
        // fails and that task ends in 8 rather than 9.
        assertEquals(8, TestSupport.sql("SELECT task_status FROM vp_task WHERE task_id = ?", lUpload));
    }
}
