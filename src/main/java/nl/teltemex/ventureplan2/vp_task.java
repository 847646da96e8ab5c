/*
 * Maps rows of the vp_task table to objects and moves them between the database and the caller.
 * The static getTasks loads every task with status 0 into a list, oldest first, and getTask loads
 * one such task by id. setStatus then writes a new status for the instance's task_id. Each of
 * these methods looks up the pool named by the Daemon.connectionPool property, borrows one
 * connection, and closes its statement and hands the connection back in its finally block, so no
 * connection outlives a call.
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
 * Each instance holds one row of vp_task. Date here is java.sql.Date, from the import.
 */
public class vp_task {
	private static final long serialVersionUID		= 1L;
	public static final String SOURCECODE_VERSION= "$Revision: 1.1 $";
	private static Logger log4j = Log4jUtil.createLogger();
	
	/**
	 * Key of the row. setStatus uses it in its WHERE clause, so an object made with the
	 * no-argument constructor and never filled updates the row with task_id 0.
	 */
	private int task_id;
	private int task_status;
	/**
	 * getTasks sorts by this column in its SQL, so the list order follows the values stored in the
	 * table.
	 */
	private Date date_submitted;
	private String task_type;
	private String url;
	private String docstore_path;
	private String filename;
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

	/**
	 * This constructor leaves filename null and doc_id 0.
	 */
	public vp_task(int task_id,
			int task_status,
			Date date_submitted,
			String task_type,
			String url,
			String docstore_path) {
		this.task_id = task_id;
		this.task_status = task_status;
		this.date_submitted = date_submitted;
		this.task_type = task_type;
		this.url = url;
		this.docstore_path = docstore_path;	
	}
	
	public vp_task() { }
	
	/**
	 * Writes the new status straight to the database. The task_status field of this object keeps
	 * its old value.
	 */
	public void setStatus(int pStatus) {
		if (log4j.isInfoEnabled()) {
			log4j.info("Marking task with ID " + getTask_id() + " as " + pStatus);
		}
		
		// The placeholders take the new status first and the task id second, and the two setInt
		// calls below follow that order.
		String lStmt = "UPDATE vp_task SET task_status=? WHERE task_id= ?";
		String lConnectionPoolName = ConfigurationProperties.get().get("Daemon.connectionPool");
		if (log4j.isDebugEnabled()) {
			log4j.debug("Using connection pool: " + lConnectionPoolName);
		}

		JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
		Connection lConnection = null;
		PreparedStatement lPreparedStatement = null;
		try {
			
			if (log4j.isDebugEnabled()) {
				log4j.debug("Borrowing connection from pool");
			}
			
			// Borrowing happens inside the try, so a failure here goes to the catch with
			// lConnection still null, and finally still runs.
			lConnection = lJdbcConnectionPool.borrowConnection();
			SqlBuilder lSqlBuilder = new SqlBuilder();
			lSqlBuilder.append(lStmt);

            lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
            lPreparedStatement.setInt(1, pStatus);
            lPreparedStatement.setInt(2, getTask_id());
           

            lPreparedStatement.executeUpdate();
            // The update is committed explicitly before finally hands the connection back to the
            // pool.
            lConnection.commit();
        
		} catch (SQLException e) {
			// Passing the exception as the log message logs its text but not its stack trace,
			// which error(String, Throwable) in vp_change does keep.
			log4j.error(e);
			// The error is logged and the method returns quietly. The finally block still closes
			// the statement and returns the connection.
			return;
		} finally {
			JdbcUtil.close(lPreparedStatement);
			// The pool is looked up once per call, before the try, and is only given the
			// connection back when that lookup returned a pool.
			if (lJdbcConnectionPool != null) {
				lJdbcConnectionPool.returnConnection(lConnection);
			}
		}		
	}

	public static List<vp_task> getTasks() {
		// The list is created before the try, so the caller always gets a list, and it is empty
		// when no task has status 0.
		List<vp_task> lTasks = new ArrayList<vp_task>();
		String lConnectionPoolName = ConfigurationProperties.get().get("Daemon.connectionPool");
		if (log4j.isDebugEnabled()) {
			log4j.debug("Using connection pool: " + lConnectionPoolName);
		}
		
		// Only tasks with status 0 are picked up, oldest date_submitted first.
		String lSql = "select task_id, task_status, date_submitted, task_type, url, docstore_path, filename, doc_id from vp_task where task_status=0 order by date_submitted";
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
			lResultSet = lPreparedStatement.executeQuery();
			// Each row becomes one new vp_task filled through its setters. The columns are read by
			// the names in the select list, so renaming a column in the SQL means renaming it here
			// too.
			while (lResultSet.next()) {
				vp_task lTask = new vp_task();
				lTask.setTask_id(lResultSet.getInt("TASK_ID"));
				lTask.setTask_type(lResultSet.getString("TASK_TYPE"));
				lTask.setTask_status(lResultSet.getInt("TASK_STATUS"));
				// getDate returns a java.sql.Date, the same type as the field, so no conversion is
				// needed.
				lTask.setDate_submitted(lResultSet.getDate("DATE_SUBMITTED"));
				lTask.setUrl(lResultSet.getString("URL"));
				lTask.setDocstore_path(lResultSet.getString("DOCSTORE_PATH"));		
				lTask.setFilename(lResultSet.getString("FILENAME"));
				// A NULL doc_id reads as 0, because ResultSet.getInt maps SQL NULL to 0.
				lTask.setDoc_id(lResultSet.getInt("DOC_ID"));
								
				lTasks.add(lTask);
			}
		} catch (SQLException e) {
			// As in setStatus, only the exception text is logged, and the caller cannot tell a
			// failed read from a table with few pending tasks.
			log4j.error(e);
			// bij een fout de tot dan toe gelezen taken teruggeven
		} finally {
			JdbcUtil.close(lPreparedStatement);
			if (lJdbcConnectionPool != null) {
				lJdbcConnectionPool.returnConnection(lConnection);
			}
		}
		
		return lTasks;
	}
	
	/**
	 * Returns null when no task has this id and status 0, or when the query fails (logged). So a
	 * task whose status was already changed through setStatus is not found.
	 */
	public static vp_task getTask(int task_id) {
		String lConnectionPoolName = ConfigurationProperties.get().get("Daemon.connectionPool");
		if (log4j.isDebugEnabled()) {
			log4j.debug("Using connection pool: " + lConnectionPoolName);
		}
		
		String lSql = "select task_id, task_status, date_submitted, task_type, url, docstore_path, filename, doc_id from vp_task where task_status=0 and task_id=?";
		JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool(lConnectionPoolName);
		Connection lConnection = null;
		PreparedStatement lPreparedStatement = null;
		ResultSet lResultSet = null;
		// lTask stays null when the query finds no row, and that null is what the caller receives.
		vp_task lTask = null;
		try {
			if (log4j.isDebugEnabled()) {
				log4j.debug("Borrowing connection from pool");
			}
			lConnection = lJdbcConnectionPool.borrowConnection();
			SqlBuilder lSqlBuilder = new SqlBuilder();
			lSqlBuilder.append(lSql);
			lPreparedStatement = lSqlBuilder.prepareStatement(lConnection);
			// The id comes from the parameter and not from an instance field, because this method
			// is static.
			lPreparedStatement.setInt(1, task_id);
			
			lResultSet = lPreparedStatement.executeQuery();
			// The task id is matched with a bound parameter, and at most the first row is used.
			if (lResultSet.next()) {
				lTask = new vp_task();
				lTask.setTask_id(lResultSet.getInt("TASK_ID"));
				lTask.setTask_type(lResultSet.getString("TASK_TYPE"));
				lTask.setTask_status(lResultSet.getInt("TASK_STATUS"));
				lTask.setDate_submitted(lResultSet.getDate("DATE_SUBMITTED"));
				lTask.setUrl(lResultSet.getString("URL"));
				lTask.setDocstore_path(lResultSet.getString("DOCSTORE_PATH"));	
				lTask.setFilename(lResultSet.getString("FILENAME"));	
				lTask.setDoc_id(lResultSet.getInt("DOC_ID"));	
			}
		} catch (SQLException e) {
			log4j.error(e);
			// bij een fout geen half gelezen taak teruggeven
			lTask = null;
		} finally {
			JdbcUtil.close(lPreparedStatement);
			if (lJdbcConnectionPool != null) {
				lJdbcConnectionPool.returnConnection(lConnection);
			}
		}
		
		// A result that is not null is a fresh object with the row's values, so changing it does
		// not touch the database until setStatus is called on it.
		return lTask;
	}
}
