/*
 * Stand-in for SqlBuilder of the knowledgeplaza util library, which is not available: collects SQL
 * text and prepares it.
 */
package nl.knowledgeplaza.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SqlBuilder
{
    private final StringBuilder iSql = new StringBuilder();

    public SqlBuilder append(String pSql)
    {
        iSql.append(pSql);
        return this;
    }

    public PreparedStatement prepareStatement(Connection pConnection) throws SQLException
    {
        return pConnection.prepareStatement(iSql.toString());
    }
}
