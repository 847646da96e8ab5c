package nl.teltemex.ventureplan2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import nl.evlavel.cheyenne.daemon.Daemon;
import nl.evlavel.cheyenne.daemon.Email;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Checks VpMail on p_message rows in a fresh database while the webapp runs. TEXT messages carry
 * their body in p_content. CHY messages carry a query whose ';' separates the parameters; the body
 * comes from fetching it. The first test runs the whole job through Daemon.main and captures
 * System.out to see the body. The second calls Execute directly and checks how recipients are
 * split and how each kind of failure is marked.
 */
class VpMailTest
{

    @BeforeAll
    static void setUp() throws Exception
    {
        TestSupport.setUp(TestSupport.DAEMON);
        TestSupport.startJetty();
    }

    @BeforeEach
    void noQueuedMails() throws Exception
    {
        // Each test relies on finding only its own messages queued.
        TestSupport.sql("DELETE FROM p_message");
    }

    private static Object message(String pType, String pEmail, String pContent) throws Exception
    {
        return TestSupport.sql("INSERT INTO p_message (p_type, p_email, p_subject, p_content) VALUES (?, ?, 'Onderwerp', ?) RETURNING p_message_id",
                pType, pEmail, pContent);
    }

    private static Object status(Object pId) throws Exception
    {
        return TestSupport.sql("SELECT p_status FROM p_message WHERE p_message_id = ?", pId);
    }

    private static Object reason(Object pId) throws Exception
    {
        return TestSupport.sql("SELECT p_reason_failed FROM p_message WHERE p_message_id = ?", pId);
    }

    @Test
    void theDaemonSendsTheQueuedMails() throws Exception
    {
        Object lText = message("TEXT", "a@example.org", "Uw document staat klaar.");
        Object lChy = message("CHY", "b@example.org", "cddid=vp2.mail;NAAM=Jan Jansen");
        // System.out is swapped for a buffer during the run and restored in finally, even if main
        // throws.
        PrintStream lOut = System.out;
        ByteArrayOutputStream lPrinted = new ByteArrayOutputStream();
        System.setOut(new PrintStream(lPrinted, true));
        try {
            // Daemon.main receives the class name of the job to run.
            Daemon.main(new String[] { VpMail.class.getName() });
        } finally {
            System.setOut(lOut);
        }

        // Both the TEXT and the CHY message are expected to end with p_status 1.
        assertEquals(1, status(lText));
        assertEquals(1, status(lChy));
        // the query took ";" as "&" and " " as "+"
        assertTrue(lPrinted.toString().contains("Beste Jan Jansen,"), lPrinted.toString());
    }

    @Test
    void recipientsAreSplitAndFailedContentIsMarked() throws Exception
    {
        // Separators ';' and ',' with surrounding spaces split this into three addresses.
        message("TEXT", "a@example.org;b@example.org, c@example.org", "tekst");
        Object lBlank = message("CHY", "d@example.org", "cddid=vp2.leeg");
        Object lWrongType = message("CHY", "e@example.org", "cddid=vp2.report;P_ID=1");
        Object lNoAddress = message("CHY", null, "cddid=vp2.mail;NAAM=x");
        Object lNoContent = message("CHY", "f@example.org", null);
        VpMail lMail = new VpMail();

        lMail.Execute();

        // After Execute, the first Email is expected to hold the three addresses split from the
        // first message.
        List<Email> lMails = lMail.determineEmailsFor(null, null);
        assertEquals(List.of("a@example.org", "b@example.org", "c@example.org"), lMails.get(0).getTo());
        // Each failing message gets p_status 9 with its own p_reason_failed. An empty answer, a
        // fetch of the wrong type (prefixed Chy:Error:) and a missing address each get their own
        // text. The null content is checked only for its status.
        assertEquals(9, status(lBlank));
        assertEquals("Error: geen inhoud.", reason(lBlank));
        assertEquals(9, status(lWrongType));
        assertTrue(((String) reason(lWrongType)).startsWith("Chy:Error:"));
        assertEquals(9, status(lNoAddress));
        assertEquals("Error: Geen email adres bekend", reason(lNoAddress));
        assertEquals(9, status(lNoContent));
    }
}
