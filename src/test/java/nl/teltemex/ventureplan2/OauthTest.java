package nl.teltemex.ventureplan2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Checks Oauth.updateTokens and getTokens on gen_oauth2 in a fresh database. A known id gets both
 * tokens and an expiry of now plus the given seconds, and an unknown id updates no row.
 */
class OauthTest
{
    @BeforeAll
    static void setUp() throws Exception
    {
        TestSupport.setUp(TestSupport.DAEMON);
    }

    @Test
    void storesTheTokensWithTheirExpiryAndReadsThemBack() throws Exception
    {
        Integer lId = (Integer) TestSupport.sql("INSERT INTO gen_oauth2 (access_token) VALUES ('old') RETURNING id");
        Oauth lOauth = new Oauth();
        // Taken before the update, so expires_at can be compared against it.
        long lBefore = System.currentTimeMillis();

        assertEquals(1, lOauth.updateTokens(lId, "access-1", 3600, "refresh-1"));

        Timestamp lExpires = (Timestamp) TestSupport.sql("SELECT expires_at FROM gen_oauth2 WHERE id = ?", lId);
        // 3600 s is 3,600,000 ms. The 5,000 ms margin covers the time the update and query take.
        assertTrue(Math.abs(lExpires.getTime() - lBefore - 3600_000L) < 5_000L, "expires_at is now + 3600 s: " + lExpires);
        assertEquals("access-1", lOauth.getTokens(lId).getString("access_token"));
        assertEquals("refresh-1", lOauth.getTokens(lId).getString("refresh_token"));
    }

    @Test
    void anUnknownIdUpdatesNothing() throws Exception
    {
        // 4711 is not an id inserted here, so the update count is 0.
        assertEquals(0, new Oauth().updateTokens(4711, "access", 60, "refresh"));
    }
}
