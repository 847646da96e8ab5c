package nl.teltemex.ventureplan2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks that LockDocuments.Execute locks only the vp_document rows whose lock_date has passed,
 * and that its work is committed.
 */
class LockDocumentsTest
{
    @BeforeAll
    static void setUp() throws Exception
    {
        TestSupport.setUp(TestSupport.DAEMON);
    }

    @Test
    void locksTheDueDocumentsAndCommits() throws Exception
    {
        // One document is an hour overdue and one is due tomorrow, so only the first should get
        // locked = 1.
        Object lDue = TestSupport.sql("INSERT INTO vp_document (title, lock_date) VALUES ('due', now() - interval '1 hour') RETURNING doc_id");
        Object lLater = TestSupport.sql("INSERT INTO vp_document (title, lock_date) VALUES ('later', now() + interval '1 day') RETURNING doc_id");

        // Execute is expected to report success with true.
        assertTrue(new LockDocuments().Execute());

        // read over a connection of its own, so only committed work shows
        assertEquals(1, TestSupport.sql("SELECT locked FROM vp_document WHERE doc_id = ?", lDue));
        assertEquals(0, TestSupport.sql("SELECT locked FROM vp_document WHERE doc_id = ?", lLater));
    }
}
