/*
 * Stand-in for JdbcConnectionPool of the knowledgeplaza util library, which is not available: a
 * commons-dbcp2 pool configured by the properties <name>.url, <name>.username and <name>.password.
 * Connections come with auto-commit off; the code commits itself.
 */
package nl.knowledgeplaza.util.pool;

import java.sql.Connection;
import java.sql.SQLException;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.dbcp2.BasicDataSource;
import org.apache.log4j.Logger;

public class JdbcConnectionPool
{
    private static Logger log4j = Log4jUtil.createLogger();
    private final BasicDataSource iDataSource = new BasicDataSource();

    JdbcConnectionPool(String pName)
    {
        ConfigurationProperties lConfig = ConfigurationProperties.get();
        iDataSource.setUrl(lConfig.get(pName + ".url"));
        iDataSource.setUsername(lConfig.get(pName + ".username"));
        iDataSource.setPassword(lConfig.get(pName + ".password"));
        iDataSource.setDefaultAutoCommit(false);
    }

    public Connection borrowConnection()
    {
        try {
            return iDataSource.getConnection();
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot borrow a connection", e);
        }
    }

    /**
     * @param pConnection may be null
     */
    public void returnConnection(Connection pConnection)
    {
        if (pConnection != null) {
            try {
                pConnection.close();
            } catch (SQLException e) {
                log4j.warn("Cannot return connection", e);
            }
        }
    }
}
