/*
 * Stand-in for JdbcUtil of the knowledgeplaza util library, which is not available: closing JDBC
 * objects quietly, reading the first row of a query as a map and running a committed update.
 */
package nl.knowledgeplaza.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class JdbcUtil
{
    private static Logger log4j = Log4jUtil.createLogger();

    /**
     * One row: column label -> value.
     */
    public static class JdbcMap extends HashMap<String, Object>
    {
        private static final long serialVersionUID = 1L;

        public String getString(String pColumn)
        {
            Object lValue = get(pColumn);
            return lValue == null ? null : lValue.toString();
        }
    }

    public static void close(PreparedStatement pStatement)
    {
        if (pStatement != null) {
            try {
                pStatement.close();
            } catch (SQLException e) {
                log4j.warn("Cannot close statement", e);
            }
        }
    }

    public static void close(Connection pConnection)
    {
        if (pConnection != null) {
            try {
                pConnection.close();
            } catch (SQLException e) {
                log4j.warn("Cannot close connection", e);
            }
        }
    }

    /**
     * @return the first row of the query, an empty map when there is none
     */
    public static JdbcMap queryAsMap(Connection pConnection, String pSql, Object[] pParams) throws SQLException
    {
        JdbcMap lRow = new JdbcMap();
        try (PreparedStatement lStatement = prepare(pConnection, pSql, pParams);
             ResultSet lResultSet = lStatement.executeQuery()) {
            if (lResultSet.next()) {
                ResultSetMetaData lMeta = lResultSet.getMetaData();
                for (int i = 1; i <= lMeta.getColumnCount(); i++) {
                    lRow.put(lMeta.getColumnLabel(i), lResultSet.getObject(i));
                }
            }
        }
        return lRow;
    }

    /**
     * Runs the update and commits it.
     * @return the number of rows changed
     */
    public static int execute(Connection pConnection, String pSql, Object[] pParams) throws SQLException
    {
        try (PreparedStatement lStatement = prepare(pConnection, pSql, pParams)) {
            int lCount = lStatement.executeUpdate();
            if (!pConnection.getAutoCommit()) {
                pConnection.commit();
            }
            return lCount;
        }
    }

    private static PreparedStatement prepare(Connection pConnection, String pSql, Object[] pParams) throws SQLException
    {
        PreparedStatement lStatement = pConnection.prepareStatement(pSql);
        for (int i = 0; pParams != null && i < pParams.length; i++) {
            lStatement.setObject(i + 1, pParams[i]);
        }
        return lStatement;
    }
}
