/*
 * Reads and writes OAuth token rows in the gen_oauth2 table by id, through a JDBC connection pool
 * whose name is read from the Daemon.connectionPool setting once per instance. getTokens returns
 * one row as a JdbcUtil map. updateTokens stores a new access token, a refresh token and an expiry
 * computed as now plus the given lifetime. Both borrow a connection through getConnection, hand it
 * back through returnConnection in a finally block, and log any SQLException before rethrowing it
 * wrapped in a ClockWiseException.
 */
package nl.teltemex.ventureplan2;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class Oauth
{
    private static Logger log4j = Log4jUtil.createLogger();
    private String iJdbcPool = null;
    private JdbcConnectionPool iJdbcConnectionPool = null;

    public Oauth()
    {
        // Maak een database connection pool object

        iJdbcPool = ConfigurationProperties.get().get("Daemon.connectionPool");
        if(log4j.isDebugEnabled()) log4j.debug("JdbcPool=" + iJdbcPool);
        iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(iJdbcPool);
    }
    
    /**
     * Runs SELECT * for the given id and returns the row as JdbcUtil.queryAsMap builds it.
     */
    public JdbcUtil.JdbcMap getTokens(Integer pId) throws ClockWiseException {
        JdbcUtil.JdbcMap lRetVal = null;
        String lSQL = "SELECT * from gen_oauth2 where id=?";
        Connection lConn = null;
        Object[] lParams = new Object[1];
        lParams[0] = pId;
        
        try {
            lConn = getConnection();
            lRetVal = JdbcUtil.queryAsMap(lConn, lSQL, lParams);
        } catch(SQLException e) {
            log4j.error("Could net got tokens", e);
            throw new ClockWiseException("Could net got tokens", e);
        } finally {
            if (lConn != null)
                returnConnection(lConn);
        }
        return lRetVal;
    }
    
    public int updateTokens(Integer pId, String pAccessToken, int pExpiresIn, String pRefreshToken) throws ClockWiseException {
        int lRetVal = 0;
        // expires_at holds an absolute time, not the lifetime: a pExpiresIn of 3600 at
        // 12:00:00.250 stores 13:00:00.250.
        String lSQL = "UPDATE gen_oauth2 set access_token=?, expires_at=?, refresh_token=? where id=?";
        Connection lConn = null;
        Object[] lParams = new Object[4];
        lParams[0] = pAccessToken;
        lParams[1] = addSecondsFromNow(pExpiresIn);
        lParams[2] = pRefreshToken;
        lParams[3] = pId;
        
        try {
            lConn = getConnection();
            lRetVal = JdbcUtil.execute(lConn, lSQL, lParams);
        } catch(SQLException e) {
            log4j.error("Could net update tokens", e);
            throw new ClockWiseException("Could net update tokens", e);
        } finally {
            if (lConn != null)
                returnConnection(lConn);
        }
        return lRetVal;
    }
    
    /**
     * Each connection borrowed here must go back through returnConnection; the token methods do
     * this in finally, so a failed query still releases it.
     */
    public Connection getConnection()
    {
        log4j.info("getConnection called");
        Connection lConn = null;
        if(log4j.isDebugEnabled())
            log4j.debug("Borrowing connection from pool");
        lConn = iJdbcConnectionPool.borrowConnection();
        log4j.info("getConnection returns, value=" + lConn);
        return lConn;
    }


    public void returnConnection(Connection pConn)
    {
        log4j.info("returnConnection called, conn=" + pConn);
        // A null connection is ignored, so callers can pass back whatever getConnection returned.
        if(pConn != null)
        {
            if(log4j.isDebugEnabled()) log4j.debug("Returning connection from pool");
            iJdbcConnectionPool.returnConnection(pConn);
        }
    }
    
    private Timestamp addSecondsFromNow( int seconds )
    {
        Timestamp original = new Timestamp(System.currentTimeMillis());
        // The 1000L makes the product a long, so large counts don't overflow int: 3,000,000
        // seconds gives 3,000,000,000 ms, above the int limit of 2,147,483,647.
        Timestamp later = new Timestamp(original.getTime() + seconds * 1000L);
        // Adding whole seconds keeps the millisecond part, so the copied nanos equal those already
        // set; a negative count gives a time in the past.
        later.setNanos(original.getNanos());
        return later;
    }
}
