/*
 * Holds one change record for a project, organisation or contact-person item and moves data
 * between it and the database. The static getChanges loads the rows that match an item type and
 * target into instances. The clockwise_id methods read or write that column in the item table
 * chosen by the item type and keyed by the item id. markAsSuccess and markAsError write the
 * outcome back to the vp_change row keyed by the id. Each method takes the pool name from
 * configuration key "Daemon.connectionPool", borrows one connection, runs one prepared statement
 * and returns the connection in a finally block.
 */
package nl.teltemex.ventureplan2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.jdbc.SqlBuilder;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

/**
 * Class van de tabel vp_change
 */

public class vp_change {
	private static final long serialVersionUID						= 1L;
	/**
	 * The current version number
	 */
	public static final String SOURCECODE_VERSION					= "$Revision: 1.2 $";
	/**
	 * One logger shared by all instances and by the static getChanges.
	 */
	private static Logger log4j = Log4jUtil.createLogger();

	/**
	 * Key of the vp_change row that markAsError and markAsSuccess update; it must be set, as
	 * getChanges does, before those calls.
	 */
	private int iId = 0;
	private String iChangeType = null;
	/**
	 * Chooses the table in the clockwise_id methods, compared ignoring case; those methods call
	 * equalsIgnoreCase on it, so it must be non-null there.
	 */
	private String iItemType = null;
	/**
	 * Bound as proj_id, org_id or pers_id depending on the item type, so it must belong to the
	 * table the item type selects.
	 */
	private int iItemId = 0;
	private String iTarget = null;
	private int iStatus = 0;
	private String iErrorReason = null;
	/**
	 * Filled only by getChanges; markAsError raises the stored count in the database but leaves
	 * this field as it was.
	 */
	private int iErrorCount = 0;
	private Date iCreateDate = null;
	private Date iExecuteDate = null;
	
	/**
	 * @return the iId
	 */
	public int getId() {
		return iId;
	}

	/**
	 * @param pId
	 *            the iId to set
	 */
	public void setId(int pId) {
		this.iId = pId;
	}

	/**
	 * @return the iChangeType
	 */
	public String getChangeType() {
		return iChangeType;
	}

	/**
	 * @param pChangeType
	 *            the iChangeType to set
	 */
	public void setChangeType(String pChangeType) {
		this.iChangeType = pChangeType;
	}

	/**
	 * @return the iItemType
	 */
	public String getItemType() {
		return iItemType;
	}

	/**
	 * @param pItemType
	 *            the iItemType to set
	 */
	public void setItemType(String pItemType) {
		this.iItemType = pItemType;
	}

	/**
	 * @return the iItemId
	 */
	public int getItemId() {
		return iItemId;
	}

	/**
	 * @param pItemId
	 *            the iItemId to set
	 */
	public void setItemId(int pItemId) {
		this.iItemId = pItemId;
	}

	/**
	 * @return the iTarget
	 */
	public String getTarget() {
		return iTarget;
	}

	/**
	 * @param pTarget
	 *            the iTarget to set
	 */
	public void setTarget(String pTarget) {
		this.iTarget = pTarget;
	}

	/**
	 * @return the iStatus
	 */
	public int getStatus() {
		return iStatus;
	}

	/**
	 * @param pStatus
	 *            the iStatus to set
	 */
	public void setStatus(int pStatus) {
		this.iStatus = pStatus;
	}

	/**
	 * @return the iErrorReason
	 */
	public String getErrorReason() {
		return iErrorReason;
	}

	/**
	 * @param pErrorReason
	 *            the iErrorReason to set
	 */
	public void setErrorReason(String pErrorReason) {
		this.iErrorReason = pErrorReason;
	}

	/**
	 * @return the iErrorCount
	 */
	public int getErrorCount() {
		return iErrorCount;
	}

	/**
	 * @param pErrorCount
	 *            the iErrorCount to set
	 */
	public void setErrorCount(int pErrorCount) {
		this.iErrorCount = pErrorCount;
	}

	/**
	 * @return the iCreateDate
	 */
	public Date getCreateDate() {
		return iCreateDate;
	}

	/**
	 * @param pCreateDate
	 *            the iCreateDate to set
	 */
	public void setCreateDate(Date pCreateDate) {
		this.iCreateDate = pCreateDate;
	}

	/**
	 * @return the iExecuteDate
	 */
	public Date getExecuteDate() {
		return iExecuteDate;
	}

	/**
	 * @param pExecuteDate
	 *            the iExecuteDate to set
	 */
	public void setExecuteDate(Date pExecuteDate) {
		this.iExecuteDate = pExecuteDate;
	}

	// Constructors
	public vp_change() {}

	/**
	 * Copies every argument into its field as given, with no checks, so null strings and dates are
	 * kept.
	 */
	public vp_change(int pId, String pChangeType, String pItemType, int pItemId, String pTarget, int pStatus,
			String pErrorReason, int pErrorCount, Date pCreateDate, Date pExecuteDate) {
		this.iId = pId;
		this.iChangeType = pChangeType;
		this.iItemType = pItemType;
		this.iItemId = pItemId;
		this.iTarget = pTarget;
		this.iStatus = pStatus;
		this.iErrorReason = pErrorReason;
		this.iErrorCount = pErrorCount;
		this.iCreateDate = pCreateDate;
		this.iExecuteDate = pExecuteDate;
	}
	
	/**
	 * Ophalen van de clockwise_id
	 * @return
	 * @throws SQLException
	 */
	public int getClockwiseID() throws SQLException {
													
		int lClockwiseId = 0;																		// Return code als niets gevonden wordt
		// Every method reads the same configuration key, so all statements run against one named
		// pool.
		String lConnectionPoolName = ConfigurationProperties.get().get("Daemon.connectionPool");
		if (log4j.isDebugEnabled()) {
			log4j.debug("Using connection pool: " + lConnectionPoolName);
		}

		String lSql = null;
		// The item type picks both table and key column; for example item type "VP_Project" with
		// item id 42 selects clockwise_id from vp_project where proj_id = 42.
		if (getItemType().equalsIgnoreCase("vp_project")) {									// Roep de juiste select aan
			lSql = "select clockwise_id from vp_project where proj_id=?";								// voor de soort item
		} else if (getItemType().equalsIgnoreCase("vp_organisation")){
			lSql = "select clockwise_id from vp_organisation where org_id=?";
		} else if (getItemType().equalsIgnoreCase("vp_contactpersoon")){
			lSql = "select clockwise_id from vp_contactpersoon where pers_id=?";
		} 
		// The pool is looked up before the try block, so a failure here happens before any
		// connection is borrowed and is not logged by the catch below.
		JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
		Connection lConnection = null;
		PreparedStatement lPreparedStatement = null;
		ResultSet lResultSet = null;
		try {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Borrowing connection from pool");
			}
			lConnection = lJdbcConnectionPool.borrowConnection();
			SqlBuilder lSqlBuilder = new SqlBuilder();
			lSqlBuilder.append(lSql);
			lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
			// The item id is the only parameter of each of the three queries.
			lPreparedStatement.setInt(1, this.getItemId());
			lResultSet = lPreparedStatement.executeQuery();
			// Only the first row is read; if there is no row the result stays 0, and getInt also
			// gives 0 for a SQL NULL, so 0 covers both "not found" and "no id stored".
			if (lResultSet.next()) {
				lClockwiseId = lResultSet.getInt(1);
			} 
		} catch (SQLException e) {
			// The error is logged and then rethrown, so the caller still gets the SQLException.
			log4j.error("Error getting clockwise id", e);
			throw e;
		} finally {
			// The finally block runs on success and on failure, so the statement is closed and the
			// connection goes back to the pool either way.
			JdbcUtil.close(lPreparedStatement);
			if (lJdbcConnectionPool != null) {
				lJdbcConnectionPool.returnConnection(lConnection);
			}
		}
		return lClockwiseId;
	}

	/**
	 * Ophalen van de clockwise_id (overloaded method voor bedrijf)
	 * @param pType 	soort item waarvan de clockwise_id gevraagd wordt
	 * @return			Externe ID (clockwise) of 0
	 * @throws SQLException
	 */
	public int getClockwiseID(String pType) throws SQLException {
													
		int lClockwiseId = 0;	
		String lConnectionPoolName = ConfigurationProperties.get().get("Daemon.connectionPool");
		if (log4j.isDebugEnabled()) {
			log4j.debug("Using connection pool: " + lConnectionPoolName);
		}

		String lSql = null;
		// Only pType vp_organisation together with item type vp_project runs a query. Every
		// other combination returns 0 without touching the database. getItemType() is evaluated
		// only when the first test passes, and must then be non-null.
		if (pType.equalsIgnoreCase("vp_organisation") && (this.getItemType().equalsIgnoreCase("vp_project"))){	// BEDRIJF bij PROJECT
			// Joins the project to its organisation through org_id; for example project 42 with
			// org_id 7 returns the clockwise_id of organisation 7.
			lSql = "select o.clockwise_id from vp_project p,vp_organisation o where o.org_id=p.org_id and p.proj_id=?";
		} else return 0;
		JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
		Connection lConnection = null;
		PreparedStatement lPreparedStatement = null;
		ResultSet lResultSet = null;
		try {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Borrowing connection from pool");
			}
			lConnection = lJdbcConnectionPool.borrowConnection();
			SqlBuilder lSqlBuilder = new SqlBuilder();
			lSqlBuilder.append(lSql);
			lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
			lPreparedStatement.setInt(1, this.getItemId());
			lResultSet = lPreparedStatement.executeQuery();
			// A missing project, or a project with no matching organisation, leaves the result at
			// 0.
			if (lResultSet.next()) {
				lClockwiseId = lResultSet.getInt(1);
			} 
		} catch (SQLException e) {
			log4j.error("Error getting clockwise id", e);
			throw e;
		} finally {
			JdbcUtil.close(lPreparedStatement);
			if (lJdbcConnectionPool != null) {
				lJdbcConnectionPool.returnConnection(lConnection);
			}
		}
		return lClockwiseId;
	}
	
	/**
	 * Terugschrijven van de clockwise_id
	 * @param pClockwiseID
	 * @throws SQLException
	 */
	public void setClockwiseID(int pClockwiseID) throws SQLException {
		
		String lConnectionPoolName = ConfigurationProperties.get().get("Daemon.connectionPool");
		if (log4j.isDebugEnabled()) {
			log4j.debug("Using connection pool: " + lConnectionPoolName);
		}

		String lSql = null;
		// Uses the same table and key column as the no-argument getClockwiseID, so a value written
		// here is what that getter reads back for the same item type and id.
		if (this.getItemType().equalsIgnoreCase("vp_project")) {	// bepaal welke tabel
			lSql = "update vp_project set clockwise_id=? where proj_id=?";
		} else if (this.getItemType().equalsIgnoreCase("vp_organisation")){
			lSql = "update vp_organisation set clockwise_id=?  where org_id=?";
		} else if (this.getItemType().equalsIgnoreCase("vp_contactpersoon")){
			lSql = "update vp_contactpersoon set clockwise_id=? where pers_id=?";
		}
		JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
		Connection lConnection = null;
		PreparedStatement lPreparedStatement = null;
		try {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Borrowing connection from pool");
			}
			lConnection = lJdbcConnectionPool.borrowConnection();
			SqlBuilder lSqlBuilder = new SqlBuilder();
			lSqlBuilder.append(lSql);
			lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
			// The new value fills the first placeholder and the item id the second, matching the
			// order of "set clockwise_id=? where ...=?".
			lPreparedStatement.setInt(1, pClockwiseID);
			lPreparedStatement.setInt(2, this.getItemId());
			lPreparedStatement.executeUpdate();
			// Commits the single update on this connection before it is handed back to the pool.
			lConnection.commit();
		} catch (SQLException e) {
			// Rolls back only when a connection was actually borrowed; the exception is then
			// logged and rethrown to the caller.
			if (lConnection != null) {
				lConnection.rollback();
			}
			log4j.error("Error storing clockwise id", e);
			throw e;
		} finally {
			JdbcUtil.close(lPreparedStatement);
			if (lJdbcConnectionPool != null) {
				lJdbcConnectionPool.returnConnection(lConnection);
			}
		}
	}

	/**
	 * In geval van een error de status aanpassen
	 * @param pStatus			nieuwe status
	 * @param pReason			reden van de fout
	 */
	public void markAsError(int pStatus, String pReason) {
		String lConnectionPoolName = ConfigurationProperties.get().get("Daemon.connectionPool");
		if (log4j.isDebugEnabled()) {
			log4j.debug("Using connection pool: " + lConnectionPoolName);
		}

		String lSql = null;
		// Status comes from the caller, and error_count is raised by the database from its stored
		// value, so each call adds one (a count of 2 becomes 3); pReason is stored in
		// error_stack_trace.
		lSql = "update vp_change set status=?, error_count=error_count+1, error_stack_trace=? where id=?";
		JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
		Connection lConnection = null;
		PreparedStatement lPreparedStatement = null;
		try {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Borrowing connection from pool");
			}
			lConnection = lJdbcConnectionPool.borrowConnection();
			SqlBuilder lSqlBuilder = new SqlBuilder();
			lSqlBuilder.append(lSql);
			lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
			lPreparedStatement.setInt(1, pStatus);
			lPreparedStatement.setString(2, pReason);
			// The update is keyed by iId, not by the item id, so it touches only this change row.
			lPreparedStatement.setInt(3, this.getId());
			lPreparedStatement.executeUpdate();
			lConnection.commit();
		} catch (SQLException e) {
			// The exception is logged and not rethrown, so the caller cannot tell whether the row
			// was updated.
			log4j.error("Error marking change as error", e);
		} finally {
			JdbcUtil.close(lPreparedStatement);
			if (lJdbcConnectionPool != null) {
				lJdbcConnectionPool.returnConnection(lConnection);
			}
		}
	}

	/**
	 * Bij success ook de status aanpassen (change)
	 */
	public void markAsSuccess() {
		String lConnectionPoolName = ConfigurationProperties.get().get("Daemon.connectionPool");
		if (log4j.isDebugEnabled()) {
			log4j.debug("Using connection pool: " + lConnectionPoolName);
		}

		String lSql = null;
		// Only the status column changes; error_count and the stored error text stay as they were.
		lSql = "update vp_change set status=? where id=?";
		JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
		Connection lConnection = null;
		PreparedStatement lPreparedStatement = null;
		try {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Borrowing connection from pool");
			}
			lConnection = lJdbcConnectionPool.borrowConnection();
			SqlBuilder lSqlBuilder = new SqlBuilder();
			lSqlBuilder.append(lSql);
			lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
			// Sets the status to the fixed value 9 for the row with this instance's id.
			lPreparedStatement.setInt(1, 9);
			lPreparedStatement.setInt(2, this.getId());
			lPreparedStatement.executeUpdate();
			lConnection.commit();
		} catch (SQLException e) {
			// As in markAsError, failures are only logged and never reach the caller.
			log4j.error("Error marking change as success", e);
		} finally {
			JdbcUtil.close(lPreparedStatement);
			if (lJdbcConnectionPool != null) {
				lJdbcConnectionPool.returnConnection(lConnection);
			}
		}
	}

	/**
	 * Ophalen van alle wijzigingen voor het gegeven item type en target
	 * @param pItemType		filters
	 * @param pTarget		
	 * @return
	 */
	public static List<vp_change> getChanges(String pItemType, String pTarget) {
		// The list is created before any database work, so the caller gets an empty list, never
		// null, when nothing matches or the query fails.
		List<vp_change> lChanges = new ArrayList<vp_change>();
		String lConnectionPoolName = ConfigurationProperties.get().get("Daemon.connectionPool");
		if (log4j.isDebugEnabled()) {
			log4j.debug("Using connection pool: " + lConnectionPoolName);
		}
		
		// Rows are read from vp_koppelingen.list, filtered on both item type and target, and the
		// columns are mapped by name below.
		String lSql = "select * from vp_koppelingen.list where item_type=? and target=?";
		JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
		Connection lConnection = null;
		PreparedStatement lPreparedStatement = null;
		ResultSet lResultSet = null;
		try {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Borrowing connection from pool");
			}
			lConnection = lJdbcConnectionPool.borrowConnection();
			SqlBuilder lSqlBuilder = new SqlBuilder();
			lSqlBuilder.append(lSql);
			lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
			lPreparedStatement.setString(1, pItemType );
			lPreparedStatement.setString(2, pTarget );
			lResultSet = lPreparedStatement.executeQuery();
			// Builds one new instance per row and adds them in the order the result set returns
			// them.
			while (lResultSet.next()) {
				vp_change lChange = new vp_change();
				lChange.setId(lResultSet.getInt("ID"));
				lChange.setChangeType(lResultSet.getString("CHANGE_TYPE"));
				lChange.setItemType(lResultSet.getString("ITEM_TYPE"));
				lChange.setItemId(lResultSet.getInt("ITEM_ID"));
				lChange.setTarget(lResultSet.getString("TARGET"));
				lChange.setStatus(lResultSet.getInt("STATUS"));
				lChange.setErrorReason(lResultSet.getString("ERROR_REASON"));
				lChange.setErrorCount(lResultSet.getInt("ERROR_COUNT"));
				// getTimestamp returns a java.sql.Timestamp, which is a subclass of Date, so it is
				// stored in the field directly.
				lChange.setCreateDate(lResultSet.getTimestamp("CREATEDATE"));
				lChange.setExecuteDate(lResultSet.getTimestamp("EXECUTEDATE"));									
				lChanges.add(lChange);
			}
		} catch (SQLException e) {
			// Errors are logged and swallowed, and the list still holds every row added before the
			// failure.
			log4j.error("Error getting changes", e);
		} finally {
			JdbcUtil.close(lPreparedStatement);
			if (lJdbcConnectionPool != null) {
				lJdbcConnectionPool.returnConnection(lConnection);
			}
		}
		return lChanges;
	}
	
	/**
	 * Methode ten behoeve van de logging
	 */
	@Override
	public String toString() {
		// Used for logging; it shows id, change type, item type, item id, target and create date,
		// and leaves out status, error fields and execute date.
		return "vp_change [iId=" + iId + ", iChangeType=" + iChangeType + 
			   ", iItemType=" + iItemType + ", iItemId=" + iItemId + 
			   ", iTarget=" + iTarget + ", iCreateDate=" + iCreateDate+ "]";
	}	 
}
