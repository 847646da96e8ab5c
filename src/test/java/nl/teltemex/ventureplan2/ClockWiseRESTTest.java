package nl.teltemex.ventureplan2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

/**
 * Checks ClockWiseREST against the endpoints served by the Jetty webapp: round trips of klanten
 * and projects, a refused token request, and renewal of an expired token. Unlike most tests here,
 * it sets only the config property and does not rebuild the database.
 */
class ClockWiseRESTTest
{

    @BeforeAll
    static void setUp() throws Exception
    {
        System.setProperty("ConfigurationProperties.file", TestSupport.DAEMON);
        // Issued tokens expire after 3 seconds, which the renewal test waits out with its 3.5 s
        // sleep.
        System.setProperty("standin.clockwise.expires_in", "3");
        TestSupport.startJetty();
    }

    @Test
    void readsBackWhatWasWritten() throws Exception
    {
        ClockWiseREST lRest = new ClockWiseREST();
        JsonNode lKlant = lRest.createKlant(JsonNodeFactory.instance.objectNode().put("name", "Klant A"));
        String lParent = lRest.createProject(JsonNodeFactory.instance.objectNode().put("name", "Hoofdproject")).get("id").asText();
        // The child names its parent through the PAR field, which listProjectsByParent is then
        // expected to filter on, giving exactly one child.
        String lChild = lRest.createProject(JsonNodeFactory.instance.objectNode().put("name", "Deelproject").put("PAR", lParent)).get("id").asText();
        lRest.updateProject(lChild, JsonNodeFactory.instance.objectNode().put("name", "Deelproject 1"));

        assertEquals("Klant A", lRest.getKlant(lKlant.get("id").asText()).get("name").asText());
        assertEquals("Deelproject 1", lRest.getProject(lChild).get("name").asText());
        JsonNode lChildren = lRest.listProjectsByParent(lParent);
        assertEquals(1, lChildren.size());
        assertEquals(lChild, lChildren.get(0).get("id").asText());
        // doGetString answers the raw response body, so the check looks for the quoted JSON
        // string.
        String lRaw = lRest.doGetString("http://localhost:8080/vp2/clockwise/rest/projects/" + lParent);
        assertTrue(lRaw.contains("\"Hoofdproject\""), lRaw);
    }

    @Test
    void wrongCredentialsFailTheTokenRequest()
    {
        // A wrong client secret must surface as ClockWiseException rather than return without a
        // token.
        assertThrows(ClockWiseException.class, () -> new ClockWiseREST().getAccessToken("vp2", "vp2", "wrong"));
    }

    @Test
    void fetchesANewTokenOnceTheOldOneHasExpired() throws Exception
    {
        ClockWiseREST lRest = new ClockWiseREST();
        lRest.createKlant(JsonNodeFactory.instance.objectNode().put("name", "Klant B"));
        // Sleeps past the 3-second expiry; the next create succeeds only if ClockWiseREST fetches
        // a new token by itself.
        Thread.sleep(3500);

        JsonNode lKlant = lRest.createKlant(JsonNodeFactory.instance.objectNode().put("name", "Klant C"));

        // path() answers a missing node instead of null, so a failed create shows the whole
        // response in the message.
        assertEquals("Klant C", lKlant.path("name").asText(), lKlant.toString());
    }
}
