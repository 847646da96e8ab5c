/*
 * Runs as a daemon Task that calls the stored procedure vp_documents.batch_lock with no arguments
 * on a pooled database connection and then commits. Execute borrows a connection from the pool
 * named by the Daemon.connectionPool setting, then closes the statement and returns the connection
 * in its finally block. The remaining Task methods do nothing or return fixed values, as this task
 * produces no mail.
 */
package nl.teltemex.ventureplan2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import nl.evlavel.cheyenne.daemon.Daemon;
import nl.evlavel.cheyenne.daemon.Email;
import nl.evlavel.cheyenne.daemon.Task;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class LockDocuments implements Task
{

	// -------------------------------------------------------------------------
	//
	//						 SERIAL VERSION UID
	//
	// -------------------------------------------------------------------------
	private static final long	serialVersionUID		= 1L;

	// -------------------------------------------------------------------------
	//
	// SOURCE CODE VERSION MANAGEMENT
	//
	// -------------------------------------------------------------------------
	/***
	 * This field contains the source code version string.
	 */
	public final static String	SOURCECODE_VERSION	= "$Revision: 1.1 $";

	// -------------------------------------------------------------------------
	//
	// CONSTANTS/PRIVATE VARIABLES
	//
	// -------------------------------------------------------------------------
	private static Logger		log4j				= Log4jUtil.createLogger();

	/**
	 * Returns true both after a successful commit and after a logged SQLException, so the daemon
	 * sees the same result either way.
	 */
	public boolean Execute()
	{
	    // Zoek connectionPool op
	    String lConnectionPoolName =   ConfigurationProperties.get().get("Daemon.connectionPool");
	    if(log4j.isDebugEnabled()) log4j.debug("Using connection pool: " + lConnectionPoolName);
	    
		String lSql = "{call vp_documents.batch_lock()}";
	    // Connect to the database
	    JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
	    Connection lConnection = null;
	    PreparedStatement lPreparedStatement = null;
	    try {
              if(log4j.isDebugEnabled()) log4j.debug("Borrowing connection from pool");
              lConnection =  lJdbcConnectionPool.borrowConnection();
              if(log4j.isDebugEnabled()) log4j.debug("Running sql stmt: " + lSql);
              // prepareCall yields a CallableStatement, which fits the PreparedStatement variable
              // because it extends that interface; the JDBC escape {call ...} invokes the
              // procedure.
              lPreparedStatement = lConnection.prepareCall(lSql);
              lPreparedStatement.executeQuery();
              // The explicit commit keeps the procedure's changes; without it they would depend on
              // the auto-commit setting of the pooled connection.
              lConnection.commit();
	    } catch(SQLException e) {
	        log4j.error("Error locking documents", e);
	        return true;
	    }
	    finally
	    {
	        // Runs after the return in the catch as well, so the statement is closed and the
	        // connection handed back on both paths.
	        JdbcUtil.close(lPreparedStatement);
	        if(lJdbcConnectionPool != null)
	        {
	            lJdbcConnectionPool.returnConnection(lConnection);
	        }
	    }
		
		return true;
	}

	public void RemoveEMail(Email pMail)
	{
	}

	public List<Email> determineEmailsFor(Calendar pFrom, Calendar pUntil)
	{
		// Returns null rather than an empty list; getReturnsEmail reports false for this task.
		return null;
	}

	public String getDescription()
	{
		return "Ventureplan2 Document Locker";
	}

	public boolean getReturnsEmail()
	{
		return false;
	}

	public boolean mailIsAlreadySent(String pKey)
	{
		return false;
	}

	public void markMailAsError(String pKey, String pError)
	{
	}

	public void markMailAsSent(String pKey)
	{
	}

	public void setDaemon(Daemon pValue)
	{
	}

}
