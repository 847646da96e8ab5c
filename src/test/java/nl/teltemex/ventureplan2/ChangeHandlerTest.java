/*
 * Drives ChangeHandler.Execute against a fresh database and the Jetty-hosted webapp, then checks
 * the vp_change rows and what ClockWiseREST reads back. Changes are queued by inserting vp_change
 * rows targeted at 'clockwise'. Each column read goes through TestSupport.sql on a connection of
 * its own. The shared cClockwise client fetches its token once in setUp. Each test inserts its own
 * organisation and project rows and looks them up by the ids the inserts return.
 */
package nl.teltemex.ventureplan2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;

class ChangeHandlerTest
{
    /**
     * Shared by all tests; it holds the access token fetched in setUp and is used only to read
     * items back.
     */
    private static ClockWiseREST cClockwise;

    @BeforeAll
    static void setUp() throws Exception
    {
        // The daemon config must be set before anything calls ConfigurationProperties.get(), and
        // the schema is rebuilt here so the tests start from empty tables.
        TestSupport.setUp(TestSupport.DAEMON);
        TestSupport.startJetty();
        cClockwise = new ClockWiseREST();
        cClockwise.getAccessToken("vp2", "vp2", "vp2-secret");
    }

    /**
     * Queues one change and answers its generated id, which column() then takes as key; pItemId is
     * the id from the item's own table.
     */
    private static Object change(String pType, String pItemType, Object pItemId) throws Exception
    {
        return TestSupport.sql("INSERT INTO vp_change (change_type, item_type, item_id, target) VALUES (?, ?, ?, 'clockwise') RETURNING id",
                pType, pItemType, pItemId);
    }

    /**
     * pColumn is pasted into the SQL, so it must be a literal column name; only the change id is
     * bound as a parameter.
     */
    private static Object column(String pColumn, Object pChangeId) throws Exception
    {
        return TestSupport.sql("SELECT " + pColumn + " FROM vp_change WHERE id = ?", pChangeId);
    }

    @Test
    void createsTheNewItemsInClockwiseAndStoresTheirIds() throws Exception
    {
        Object lOrg = TestSupport.sql("INSERT INTO vp_organisation (name) VALUES ('Org') RETURNING org_id");
        Object lProject = TestSupport.sql("INSERT INTO vp_project (org_id, name) VALUES (?, 'Project') RETURNING proj_id", lOrg);
        Object lOrgChange = change("C", "vp_organisation", lOrg);
        // an update of an item without a Clockwise id creates it
        Object lProjectChange = change("U", "vp_project", lProject);

        new ChangeHandler().Execute();

        // Both changes are expected to end in status 9, and each item gets a clockwise_id written
        // back to its row. The name is the prefix plus the local id, so org_id 5 would read back
        // as 'Organisatie 5'.
        assertEquals(9, column("status", lOrgChange));
        assertEquals(9, column("status", lProjectChange));
        Object lKlantId = TestSupport.sql("SELECT clockwise_id FROM vp_organisation WHERE org_id = ?", lOrg);
        Object lProjectId = TestSupport.sql("SELECT clockwise_id FROM vp_project WHERE proj_id = ?", lProject);
        assertEquals("Organisatie " + lOrg, cClockwise.getKlant(String.valueOf(lKlantId)).get("name").asText());
        assertEquals("Project " + lProject, cClockwise.getProject(String.valueOf(lProjectId)).get("name").asText());
    }

    @Test
    void updatesAKnownItemAndMarksAFailedChangeWithoutStoppingTheRest() throws Exception
    {
        // Creates the klant directly through REST, so that the organisation row can point at an id
        // that exists.
        String lKlantId = cClockwise.createKlant(JsonNodeFactory.instance.objectNode().put("name", "Oude naam")).get("id").asText();
        Object lOrg = TestSupport.sql("INSERT INTO vp_organisation (name, clockwise_id) VALUES ('Org', ?) RETURNING org_id", Integer.valueOf(lKlantId));
        // clockwise_id 9999 is expected to be unknown on the REST side, so an update of this row
        // should fail.
        Object lLost = TestSupport.sql("INSERT INTO vp_organisation (name, clockwise_id) VALUES ('Weg', 9999) RETURNING org_id");
        // The failing change is queued before the good one, so the good one's success shows that a
        // failure does not stop the run.
        Object lFailing = change("U", "vp_organisation", lLost);
        Object lUpdate = change("U", "vp_organisation", lOrg);

        new ChangeHandler().Execute();

        // The failed change gets status 8, error_count 1 and a stack trace containing httpStatus.
        // The known item is renamed and keeps its clockwise_id.
        assertEquals(8, column("status", lFailing));
        assertEquals(1, column("error_count", lFailing));
        assertTrue(((String) column("error_stack_trace", lFailing)).contains("httpStatus"));
        assertEquals(9, column("status", lUpdate));
        assertEquals("Organisatie " + lOrg, cClockwise.getKlant(lKlantId).get("name").asText());
        assertEquals(Integer.valueOf(lKlantId), TestSupport.sql("SELECT clockwise_id FROM vp_organisation WHERE org_id = ?", lOrg));

        // the failed change stays pending and counts its errors
        new ChangeHandler().Execute();
        // A second run picks up the status-8 change again and raises error_count from 1 to 2.
        assertEquals(2, column("error_count", lFailing));
    }

    @Test
    void findsTheClockwiseIdOfTheOrganisationOfAProject() throws Exception
    {
        Object lOrg = TestSupport.sql("INSERT INTO vp_organisation (name, clockwise_id) VALUES ('Org', 77) RETURNING org_id");
        Object lProject = TestSupport.sql("INSERT INTO vp_project (org_id, name) VALUES (?, 'Project') RETURNING proj_id", lOrg);

        // The change object is built in memory, not loaded. getClockwiseID is expected to go from
        // the project to its organisation row, which carries 77.
        vp_change lChange = new vp_change(0, "U", "vp_project", (Integer) lProject, "clockwise", 0, null, 0, null, null);

        assertEquals(77, lChange.getClockwiseID("vp_organisation"));
    }
}
