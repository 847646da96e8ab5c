/*
 * Stand-in for JdbcConnectionPoolFactory of the knowledgeplaza util library, which is not
 * available: one pool per name.
 */
package nl.knowledgeplaza.util.pool;

import java.util.HashMap;
import java.util.Map;

public class JdbcConnectionPoolFactory
{
    private static final Map<String, JdbcConnectionPool> cPools = new HashMap<String, JdbcConnectionPool>();

    public static synchronized JdbcConnectionPool getConnectionPool(String pName)
    {
        return cPools.computeIfAbsent(pName, JdbcConnectionPool::new);
    }
}
