package nl.teltemex.ventureplan2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Exercises ClockWiseSOAP against the Jetty webapp, passing each record as a dom4j RECORD element
 * inside a parameters root. Created ids come back as the text of the returned node and are fed
 * into later calls as ID or PAR fields, so each test builds its own tree of klanten,
 * contactpersonen, projects and koppelingen. Result lists are compared by their sorted NAAM
 * values, so the order of an answer does not matter.
 */
class ClockWiseSOAPTest
{
    private static ClockWiseSOAP cSoap;

    @BeforeAll
    static void setUp() throws Exception
    {
        System.setProperty("ConfigurationProperties.file", TestSupport.DAEMON);
        TestSupport.startJetty();
        cSoap = new ClockWiseSOAP();
    }

    private static Node record(String pFields) throws Exception
    {
        // pFields is pasted in unescaped, so a caller must write & as &amp; itself, as the first
        // test does.
        return DocumentHelper.parseText("<parameters><RECORD>" + pFields + "</RECORD></parameters>").getRootElement();
    }

    private static String project(String pName, String pParent) throws Exception
    {
        return cSoap.createProject(record("<NAAM>" + pName + "</NAAM><PAR>" + pParent + "</PAR>")).getText();
    }

    private static List<String> names(Node pResults)
    {
        // Sorting makes the assertions independent of the order in which items come back.
        return pResults.selectNodes("item/NAAM").stream().map(Node::getText).sorted().collect(Collectors.toList());
    }

    @Test
    void createsUpdatesAndReadsRecords() throws Exception
    {
        // The &amp; is escaped for the XML parse and is expected to read back as a plain &.
        String lKlant = cSoap.createKlant(record("<NAAM>Klant &amp; Zn</NAAM>")).getText();
        // The update carries only ID and PLAATS, yet NAAM still reads back afterwards, so fields
        // left out of an update are kept.
        cSoap.updateKlant(record("<ID>" + lKlant + "</ID><PLAATS>Utrecht</PLAATS>"));
        String lPersoon = cSoap.createContactPersoon(record("<NAAM>Jan</NAAM><PAR>" + lKlant + "</PAR>")).getText();
        assertEquals(lPersoon, cSoap.updateContactPersoon(record("<ID>" + lPersoon + "</ID><NAAM>Jan Jansen</NAAM>")).getText());
        String lProject = project("Project", lKlant);
        cSoap.updateProject(record("<ID>" + lProject + "</ID><NAAM>Project X</NAAM>"));

        Node lRead = cSoap.getKlant(lKlant);
        assertEquals("Klant & Zn", lRead.valueOf("NAAM"));
        assertEquals("Utrecht", lRead.valueOf("PLAATS"));
        assertEquals("Project X", cSoap.getProject(lProject).valueOf("NAAM"));
        assertEquals(List.of("Project X"), names(cSoap.listProjectsByParent(lKlant)));
        // An unknown id answers null rather than throwing.
        assertNull(cSoap.getProject("404"));
    }

    @Test
    void clonesTheProjectTreeAtEveryDepth() throws Exception
    {
        // '0' as PAR makes a project without a parent. Bron gets the children A and B, and A gets
        // the grandchild A1.
        String lSource = project("Bron", "0");
        String lA = project("A", lSource);
        project("B", lSource);
        project("A1", lA);
        String lTarget = project("Doel", "0");

        // The children of the source are expected below the target at every depth, while the
        // source keeps its own children.
        cSoap.cloneProject(lSource, lTarget);

        Node lCopies = cSoap.listProjectsByParent(lTarget);
        assertEquals(List.of("A", "B"), names(lCopies));
        // The XPath picks the ID of the copied A so that its own children can be listed.
        String lCopyOfA = lCopies.valueOf("item[NAAM='A']/ID");
        assertEquals(List.of("A1"), names(cSoap.listProjectsByParent(lCopyOfA)));
        assertEquals(List.of("A", "B"), names(cSoap.listProjectsByParent(lSource)));
    }

    @Test
    void copiesTheKoppelingenOfOneParentToAnother() throws Exception
    {
        // Sets six TELTEMEX_ fields on each original koppeling; only TELTEMEX_FONDS is checked on
        // the copies.
        String lTeltemex = "<TELTEMEX_FONDS>F</TELTEMEX_FONDS><TELTEMEX_FASE_LEAD>1</TELTEMEX_FASE_LEAD><TELTEMEX_FASE_PROSPECT>1</TELTEMEX_FASE_PROSPECT>"
                + "<TELTEMEX_FASE_BEHEER>1</TELTEMEX_FASE_BEHEER><TELTEMEX_FASE_AFHANDELING>1</TELTEMEX_FASE_AFHANDELING><TELTEMEX_FASE_EXIT>1</TELTEMEX_FASE_EXIT>";
        for (String lName : new String[] { "K1", "K2" }) {
            cSoap.createKoppeling(record("<NAAM>" + lName + "</NAAM><PAR>p1</PAR>" + lTeltemex));
        }

        cSoap.copyKoppelingen("p1", "p2");

        Node lCopies = cSoap.listKoppelingen("p2");
        assertEquals(List.of("K1", "K2"), names(lCopies));
        // TELTEMEX_FONDS is 'F' on the originals but empty on the first copy, so copyKoppelingen
        // does not carry that field over.
        assertEquals("", lCopies.valueOf("item[1]/TELTEMEX_FONDS"));
    }
}
