/*
 * Maps rows of the vp_task table onto a bean and runs the queries around it, each on a connection
 * borrowed from the pool named by the "defaultJdbcConnectionName" configuration property. getTasks
 * and getTask read only tasks whose task_status is 0. Callers then use the task_id and doc_id of a
 * loaded task for setStatus and getUserName. Every database method closes its statement and
 * returns the connection in a finally block. An SQLException is logged and never reaches the
 * caller, so failure shows up only as a partial list, null or an empty string.
 */
package nl.teltemex.ventureplan2;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.jdbc.SqlBuilder;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

/**
 * Plain bean whose fields match the vp_task columns; the static methods build it through the
 * no-arg constructor and the setters.
 */
public class VPTask {
    public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";
    private static final long serialVersionUID = 2L;
    private static Logger log4j = Log4jUtil.createLogger();

	private int task_id;
	private int task_status;
	private Date date_submitted;
	private String task_type;
	private String url;
	/**
	 * Filled from the data_url column by the loaders; the six-argument constructor leaves it null.
	 */
	private String dataUrl;
	private String docstore_path;
	private String filename;
	/**
	 * ResultSet.getInt gives 0 for an SQL NULL, so a row without doc_id yields 0 here, and
	 * getUserName then searches for document 0.
	 */
	private int doc_id;

	public int getTask_id() {
		return task_id;
	}
	public void setTask_id(int task_id) {
		this.task_id = task_id;
	}
	public int getTask_status() {
		return task_status;
	}
	public void setTask_status(int task_status) {
		this.task_status = task_status;
	}
	public Date getDate_submitted() {
		return date_submitted;
	}
	public void setDate_submitted(Date date_submitted) {
		this.date_submitted = date_submitted;
	}
	public String getTask_type() {
		return task_type;
	}
	public void setTask_type(String task_type) {
		this.task_type = task_type;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getDocstore_path() {
		return docstore_path;
	}
	public void setDocstore_path(String docstore_path) {
		this.docstore_path = docstore_path;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public int getDoc_id() {
		return doc_id;
	}
	public void setDoc_id(int doc_id) {
		this.doc_id = doc_id;
	}
	
	public String getDataUrl() {
		return dataUrl;
	}
	public void setDataUrl(String pDataUrl) {
		dataUrl = pDataUrl;
	}
	
	/**
	 * Leaves filename, dataUrl and doc_id at null and 0; set them separately if a caller relies on
	 * them.
	 */
	public VPTask(int task_id, int task_status, Date date_submitted,
			String task_type, String url, String docstore_path) {
		super();
		this.task_id = task_id;
		this.task_status = task_status;
		this.date_submitted = date_submitted;
		this.task_type = task_type;
		this.url = url;
		this.docstore_path = docstore_path;
	}
	/**
	 * Used by getTasks and getTask, which then fill every field from the result row.
	 */
	public VPTask() {
		
	}
	

	
    /**
     * Writes the status to the database only. The task_status field of this object is not changed.
     * The update is committed explicitly. An SQLException is logged and not passed on.
     */
    public void setStatus (int pStatus) {
        if (log4j.isInfoEnabled()) {
            log4j.info("Marking task with ID "+this.getTask_id()+" as "+pStatus);
        }
        // Placeholder 1 takes the new status and placeholder 2 takes this object's task_id,
        // matching the two setInt calls below.
        String lStmt = "UPDATE vp_task SET task_status=? WHERE task_id= ?";
        String lConnectionPoolName = ConfigurationProperties.get().get("defaultJdbcConnectionName");
        if (log4j.isDebugEnabled()) {
            log4j.debug("Using connection pool: " + lConnectionPoolName);
        }
        // The pool is looked up again on every call, so a changed configuration name takes effect
        // on the next call.
        JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
        Connection lConnection = null;
        PreparedStatement lPreparedStatement = null;
        try {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Borrowing connection from pool");
            }
            lConnection = lJdbcConnectionPool.borrowConnection();
            SqlBuilder lSqlBuilder = new SqlBuilder();
            lSqlBuilder.append(lStmt);
            lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
            lPreparedStatement.setInt(1, pStatus);
            lPreparedStatement.setInt(2, this.getTask_id());
            lPreparedStatement.executeUpdate();
            // Commits on the borrowed connection itself, so the update is done before that
            // connection goes back to the pool for reuse.
            lConnection.commit();
        } catch (SQLException e) {
            log4j.error(e);
        } finally {
            JdbcUtil.close(lPreparedStatement);
            // If borrowConnection threw, lConnection is still null here and null is what gets
            // returned to the pool.
            if (lJdbcConnectionPool != null) {
                lJdbcConnectionPool.returnConnection(lConnection);
            }
        }
    }
	
	
	/**
	 * Never returns null: with no pending rows the list is empty, and when a read fails part way
	 * the rows already added stay in it.
	 */
	public static List<VPTask> getTasks () {
        List<VPTask> lTasks = new ArrayList<VPTask>();
        String lConnectionPoolName = ConfigurationProperties.get().get("defaultJdbcConnectionName");
        if (log4j.isDebugEnabled()) {
            log4j.debug("Using connection pool: " + lConnectionPoolName);
        }
        // Ordering by date_submitted puts the oldest pending task first; rows with the same date
        // come back in the order the database chooses.
        String lSql = "select task_id, task_status, date_submitted, task_type, url, docstore_path, filename, doc_id, data_url from vp_task where task_status=0 order by date_submitted";
        // Get hold of a (Jdbc) Connection Pool
        JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
        Connection lConnection = null;
        PreparedStatement lPreparedStatement = null;
        ResultSet lResultSet = null;
        try {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Borrowing connection from pool");
            }
            // Get hold of a connection from the pool
            lConnection = lJdbcConnectionPool.borrowConnection();
            SqlBuilder lSqlBuilder = new SqlBuilder();
            lSqlBuilder.append(lSql);
            lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
            lResultSet = lPreparedStatement.executeQuery();
            while (lResultSet.next()) {
                VPTask lTask = new VPTask();
                // Column labels are matched by JDBC without regard to case, so the uppercase names
                // find the lowercase columns in the select list.
                lTask.setTask_id(lResultSet.getInt("TASK_ID"));
                lTask.setTask_type(lResultSet.getString("TASK_TYPE"));
                lTask.setTask_status(lResultSet.getInt("TASK_STATUS"));
                lTask.setDate_submitted(lResultSet.getDate("DATE_SUBMITTED"));
                lTask.setUrl(lResultSet.getString("URL"));
                lTask.setDocstore_path(lResultSet.getString("DOCSTORE_PATH"));
                lTask.setFilename(lResultSet.getString("FILENAME"));
                lTask.setDoc_id(lResultSet.getInt("DOC_ID"));
                lTask.setDataUrl(lResultSet.getString("DATA_URL"));
                lTasks.add(lTask);
            }
            
        } catch (SQLException e) {
            log4j.error(e);
            // return the tasks read so far
        } finally {
            // The ResultSet is not closed on its own; closing its statement closes it as well
            // under JDBC.
            JdbcUtil.close(lPreparedStatement);
            if (lJdbcConnectionPool != null) {
                // Return the borrowed connection to the pool
                lJdbcConnectionPool.returnConnection(lConnection);
            }
        }
        return lTasks;
	}
	 
	
	/**
	 * Follows the task's doc_id from vp_document to vp_medewerker to gen_ug and returns the first
	 * ug_name found; with inner joins, a missing link in that chain gives no row.
	 */
	public String getUserName () {
        String lSql = "SELECT u.ug_name FROM vp_document d JOIN vp_medewerker m ON d.medewerker_id=m.medewerker_id JOIN gen_ug u ON m.ug_id=u.ug_id WHERE d.doc_id=?";
        String lConnectionPoolName = ConfigurationProperties.get().get("defaultJdbcConnectionName");
        if (log4j.isDebugEnabled()) {
            log4j.debug("Using connection pool: " + lConnectionPoolName);
        }
        // Get hold of a (Jdbc) Connection Pool
        JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
        Connection lConnection = null;
        PreparedStatement lPreparedStatement = null;
        ResultSet lResultSet = null;
        try {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Borrowing connection from pool");
            }
            // Get hold of a connection from the pool
            lConnection = lJdbcConnectionPool.borrowConnection();
            SqlBuilder lSqlBuilder = new SqlBuilder();
            lSqlBuilder.append(lSql);
            lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
            lPreparedStatement.setInt(1, this.getDoc_id());
            lResultSet = lPreparedStatement.executeQuery();
            if (lResultSet.next()) {
                String lUgName = lResultSet.getString("UG_NAME");
                // Returning inside the try still runs the finally block, so the connection goes
                // back to the pool on this path too; a NULL ug_name comes back as null.
                return lUgName;
            }
        } catch (SQLException e) {
            log4j.error(e);
            // drop through
        } finally {
            JdbcUtil.close(lPreparedStatement);
            if (lJdbcConnectionPool != null) {
                // Return the borrowed connection to the pool
                lJdbcConnectionPool.returnConnection(lConnection);
            }
        }
        // Reached both when no row matches and after a logged SQLException, so the caller gets ""
        // in both cases and cannot tell them apart.
        return "";
	}
	
	/**
	 * Returns null when the id does not exist, the task no longer has status 0, or the query
	 * fails; a failure is logged.
	 */
	public static VPTask getTask (int task_id) {
		
        String lConnectionPoolName = ConfigurationProperties.get().get("defaultJdbcConnectionName");
        if (log4j.isDebugEnabled()) {
            log4j.debug("Using connection pool: " + lConnectionPoolName);
        }
        // The task_status=0 condition means an id that exists but was already marked with another
        // status gives no row, hence null.
        String lSql = "select task_id, task_status, date_submitted, task_type, url, docstore_path, filename, doc_id, data_url from vp_task where task_status=0 and task_id=?";
        // Get hold of a (Jdbc) Connection Pool
        JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
        Connection lConnection = null;
        PreparedStatement lPreparedStatement = null;
        ResultSet lResultSet = null;
        VPTask lTask = null;
        try {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Borrowing connection from pool");
            }
            // Get hold of a connection from the pool
            lConnection = lJdbcConnectionPool.borrowConnection();
            SqlBuilder lSqlBuilder = new SqlBuilder();
            lSqlBuilder.append(lSql);
            lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
            lPreparedStatement.setInt(1, task_id);
            lResultSet = lPreparedStatement.executeQuery();
            // Only the first row is read; any further rows with the same task_id are ignored.
            if (lResultSet.next()) {
                lTask = new VPTask();
                lTask.setTask_id(lResultSet.getInt("TASK_ID"));
                lTask.setTask_type(lResultSet.getString("TASK_TYPE"));
                lTask.setTask_status(lResultSet.getInt("TASK_STATUS"));
                lTask.setDate_submitted(lResultSet.getDate("DATE_SUBMITTED"));
                lTask.setUrl(lResultSet.getString("URL"));
                lTask.setDocstore_path(lResultSet.getString("DOCSTORE_PATH"));
                lTask.setFilename(lResultSet.getString("FILENAME"));
                lTask.setDoc_id(lResultSet.getInt("DOC_ID"));
                lTask.setDataUrl(lResultSet.getString("DATA_URL"));
            }
            
        } catch (SQLException e) {
            log4j.error(e);
            // no half-read task
            lTask = null;
        } finally {
            JdbcUtil.close(lPreparedStatement);
            if (lJdbcConnectionPool != null) {
                // Return the borrowed connection to the pool
                lJdbcConnectionPool.returnConnection(lConnection);
            }
        }
        // Null unless a pending row was found and read completely.
        return lTask;
	}
	
}
