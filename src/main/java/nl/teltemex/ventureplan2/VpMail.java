/*
 * Turns unsent rows of the p_message table into outgoing emails and writes each send outcome back
 * to the row. Execute reads the "TEXT" and "CHY" rows through VpMessage.getMessages, builds an
 * Email per usable row and appends it to iEmailList. determineEmailsFor hands that list out, and
 * RemoveEMail takes entries off it. markMailAsSent and markMailAsError update the row by the id
 * that serves as the Email key. A row stays eligible for Execute until it has status 1 or 9, so
 * each row is picked up again on every run until one of the mark methods has been called for it.
 */
package nl.teltemex.ventureplan2;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.evlavel.cheyenne.daemon.Daemon;
import nl.evlavel.cheyenne.daemon.Email;
import nl.evlavel.cheyenne.daemon.Task;
import nl.evlavel.cheyenne.daemon.utils.CheyenneServerContent;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.jdbc.SqlBuilder;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class VpMail implements Task {
	
	private static final long serialVersionUID = 1L;
    public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

    private static Logger log4j = Log4jUtil.createLogger();
    /**
     * Emails waiting to go out, shared between Execute (adds), determineEmailsFor (returns it) and
     * RemoveEMail (removes); nothing in this class clears it, so entries stay until RemoveEMail is
     * called for each.
     */
    protected List<Email> iEmailList = new ArrayList<Email>();
    
    SimpleDateFormat format = new SimpleDateFormat( "yyyy/MM/dd kk:mm:ss" );


    /**
     * Determine which e-mails should be transmitted, between two date/time values
     * 
     * @param from Starting date
     * @param until Ending date
     * @return List of e-mails to be sent.
     */
    public List<Email> determineEmailsFor(Calendar from, Calendar until) {
        // The from and until arguments play no part; the field itself is returned, so changes to
        // the list made by the caller or by RemoveEMail show up on both sides.
        return iEmailList;
    }
    /* (non-Javadoc)
     * @see nl.evlavel.cheyenne.daemon.Task#getDescription()
     */
    public String getDescription() {
        return "Ventureplan mailer task";
    }

    /* (non-Javadoc)
     * @see nl.evlavel.cheyenne.daemon.Task#getReturnsEmail()
     */
    public boolean getReturnsEmail() {
        return true;
    }

    /* (non-Javadoc)
     * @see nl.evlavel.cheyenne.daemon.Task#mailIsAlreadySent(java.lang.String)
     */
    public boolean mailIsAlreadySent(String key) {
        // Duplicate sends are kept out only by the status filter in VpMessage.getMessages, which
        // selects rows with p_status 0 or null, so a row leaves the queue once one of the mark
        // methods has set it to 1 or 9.
        return false;
    }

    /* (non-Javadoc)
     * @see nl.evlavel.cheyenne.daemon.Task#markMailAsError(java.lang.String, java.lang.String)
     */
    public void markMailAsError(String key,String error) {
        if (log4j.isInfoEnabled()) {
            log4j.info("Marking email with ID " + key + " as with error" + error);
        }
        // Status 9 is the failure value from VpMessage's status list, and the error text goes into
        // p_reason_failed; the id parameter is bound second.
        String lStmt = "update p_message set p_status=9, p_senddate=now(), p_reason_failed=? where p_message_id=?";

        // Retrieve the connection pool
        String lConnectionPoolName = ConfigurationProperties.get()
                .get( "Daemon.connectionPool" );
        if (log4j.isDebugEnabled()) {
            log4j.debug("Using connection pool: " + lConnectionPoolName);
        }
        JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory
                .getConnectionPool( lConnectionPoolName );

        Connection lConnection = null;
        PreparedStatement lPreparedStatement = null;

        try
        {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Borrowing connection from pool");
            }
            lConnection = lJdbcConnectionPool.borrowConnection();
            SqlBuilder lSqlBuilder = new SqlBuilder();
            lSqlBuilder.append( lStmt );
            lPreparedStatement = lSqlBuilder.prepareStatement( lConnection );
            lPreparedStatement.setString( 1, error);
            // The key must be a decimal number within int range, e.g. "42"; anything else, such as
            // "abc" or "3000000000", throws NumberFormatException, which the SQLException handler
            // below does not catch.
            lPreparedStatement.setInt( 2, Integer.parseInt(key) );
           
            lPreparedStatement.executeUpdate();
            // Commits before the finally block hands the connection back to the pool.
            lConnection.commit();
        }
        catch( SQLException e )
        {
            log4j.error( e );
            // A database failure is only logged; the caller gets no sign that the row kept its old
            // status, so it is selected again on the next Execute.
            return;
        }
        finally
        {
            JdbcUtil.close( lPreparedStatement );
            if( lJdbcConnectionPool != null )
            {
                lJdbcConnectionPool.returnConnection( lConnection );
            }
        }
        
    }

    /* (non-Javadoc)
     * @see nl.evlavel.cheyenne.daemon.Task#markMailAsSent(java.lang.String)
     */
    public void markMailAsSent(String key) {
        if (log4j.isInfoEnabled()) {
            log4j.info("Marking email with ID " + key + " as send");
        }
        // Status 1 takes the row out of the getMessages filter, so it is not mailed on the next
        // run.
        String lStmt = "update p_message set p_status=1, p_senddate=now() where p_message_id=?";

        // Retrieve the connection pool
        String lConnectionPoolName = ConfigurationProperties.get()
                .get( "Daemon.connectionPool" );
        if (log4j.isDebugEnabled()) {
            log4j.debug("Using connection pool: " + lConnectionPoolName);
        }
        JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory
                .getConnectionPool( lConnectionPoolName );

        Connection lConnection = null;
        PreparedStatement lPreparedStatement = null;

        try
        {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Borrowing connection from pool");
            }
            lConnection = lJdbcConnectionPool.borrowConnection();
            SqlBuilder lSqlBuilder = new SqlBuilder();
            lSqlBuilder.append( lStmt );
            lPreparedStatement = lSqlBuilder.prepareStatement( lConnection );
            // Same key rule as in markMailAsError: the text must parse as an int.
            lPreparedStatement.setInt( 1, Integer.parseInt(key) );
           
            lPreparedStatement.executeUpdate();
            lConnection.commit();
        }
        catch( SQLException e )
        {
            log4j.error( e );
            return;
        }
        finally
        {
            JdbcUtil.close( lPreparedStatement );
            if( lJdbcConnectionPool != null )
            {
                lJdbcConnectionPool.returnConnection( lConnection );
            }
        }
        
    }

	/* (non-Javadoc)
     * @see nl.evlavel.cheyenne.daemon.Task#setDaemon(nl.evlavel.cheyenne.daemon.Daemon)
     */	
	public void setDaemon(Daemon value) {
		// Do nothing. Internal fields do not apply for this implementation.
	}

	/**
	 * Builds one Email per unsent row. "TEXT" rows use their stored content as the body. "CHY"
	 * rows have their content fetched through CheyenneServerContent and are queued only when that
	 * succeeds with non-blank output. Always returns true.
	 */
	public boolean Execute()
	{
	    log4j.debug( "Start mailer" );
	    // collect the message for this type
        List<VpMessage> lMessages = VpMessage.getMessages( "TEXT" );
        // Every email, of both types, uses this configured sender address.
        String lFrom = ConfigurationProperties.get().get("Daemon.from");
        String lFromName = ConfigurationProperties.get().get("Daemon.fromName");

        for( VpMessage lMessage : lMessages )
        {
            // The message id becomes the Email key, and that key is the string later passed back
            // to markMailAsSent or markMailAsError; for TEXT rows the stored p_content is the
            // final body.
            Email lEmail = new Email( lMessage.getMessageQNr()+"", lFrom, null, lMessage.getSubject(), lMessage.getMessage());
            if (log4j.isDebugEnabled()) {
                log4j.debug("To =" + lMessage.getEMail());
            }
            if (lMessage.getEMail() != null && !lMessage.getEMail().equals("")) {
                for (String to : lMessage.getEMail().split("[;, ]")) {
                    if (log4j.isDebugEnabled()) {
                        log4j.debug("add to");
                    }
                    if (!to.equals("")) {
                        lEmail.addTo(to);
                    }
                }
            }
            if (lMessage.getCc() != null && !lMessage.getCc().equals("")) {
                for (String cc : lMessage.getCc().split("[;, ]")) {
                    if (!cc.equals("")) {
                        lEmail.addCC(cc);
                    }
                }
            }
            if (lMessage.getBcc() != null && !lMessage.getBcc().equals("")) {
                for (String bcc : lMessage.getBcc().split("[;, ]")) {
                    if (!bcc.equals("")) {
                        lEmail.addBCC(bcc);
                    }
                }
            }

            // Ties the email to this task before it is queued.
            lEmail.setTask(this);
            iEmailList.add(lEmail);
        }
        
        // now do the HTML program stuff
        lMessages = VpMessage.getMessages( "CHY" );
        for( VpMessage lMessage : lMessages ) {
            // first check if email address is known
            if( lMessage.getEMail() == null ) {
                // Only a null address is rejected here; an empty string passes on and yields an
                // email with no To recipients.
                markMailAsError(lMessage.getMessageQNr()+"","Error: Geen email adres bekend");
                continue;
            }
            // Any exception while building the email or fetching its content marks that row as
            // failed and lets the loop continue with the next row.
            try {
                // The body starts as the raw p_content but is replaced at setContent below;
                // p_content acts as the request string for the content fetch.
                Email lEmail = new Email( lMessage.getMessageQNr()+"", lFrom, null, lMessage.getSubject(), lMessage.getMessage());
                if (log4j.isDebugEnabled()) {
                    log4j.debug("To =" + lMessage.getEMail());
                }
                if (lMessage.getEMail() != null && !lMessage.getEMail().equals("")) {
                    for (String to : lMessage.getEMail().split("[;, ]")) {
                        if (log4j.isDebugEnabled()) {
                            log4j.debug("add to");
                        }
                        if (!to.equals("")) {
                            lEmail.addTo(to);
                        }
                    }
                }
                if (lMessage.getCc() != null && !lMessage.getCc().equals("")) {
                    for (String cc : lMessage.getCc().split("[;, ]")) {
                        if (!cc.equals("")) {
                            lEmail.addCC(cc);
                        }
                    }
                }
                if (lMessage.getBcc() != null && !lMessage.getBcc().equals("")) {
                    for (String bcc : lMessage.getBcc().split("[;, ]")) {
                        if (!bcc.equals("")) {
                            lEmail.addBCC(bcc);
                        }
                    }
                }

                String lXml = lMessage.getMessage();
                // Spaces become '+' here and semicolons become '&' in the constructor call, so a
                // stored "a=1;b=x y" is sent as "a=1&b=x+y".
                lXml = lXml.replace(' ', '+');
    
                CheyenneServerContent lChyHtml = new CheyenneServerContent(lXml.replace(';','&'),"text/html",true);
                // On failure the fetched content is stored as the error reason and the status is
                // logged; the email is not queued.
                if( lChyHtml.isOk() )
                {
                    // Output that is blank after trimming, such as only whitespace, counts as an
                    // error and is not queued.
                    if (lChyHtml.getContent().trim().length() == 0 )
                    {
                        markMailAsError(lMessage.getMessageQNr()+"","Error: geen inhoud.");
                    }
                    else
                    {
                        // The fetched HTML replaces the p_content body set in the constructor.
                        lEmail.setContent(lChyHtml.getContent(),true);
                        lEmail.setTask(this);
                        iEmailList.add(lEmail);
                    }
                }
                else
                {
                    markMailAsError(lMessage.getMessageQNr()+"","Chy:Error: "+lChyHtml.getContent() );
                    log4j.warn(lChyHtml.getStatus());
                }
            } catch(Exception e) {
                log4j.error(e);
                String lErr=e.getMessage();
                // Caps the stored reason at 1000 characters of the exception message; a
                // 1500-character message keeps its first 1000, and the "Error: " prefix brings the
                // stored text to 1007.
                if (lErr!=null && lErr.length() >=1000) {
                    lErr=lErr.substring(0, 1000);
                }
                // A null exception message is stored as just "Error: ".
                markMailAsError(lMessage.getMessageQNr()+"","Error: "+(lErr==null ? "" :lErr));
            }
        }

        return true;
	}
	
	/* (non-Javadoc)
     * @see nl.evlavel.cheyenne.daemon.Task#RemoveEMail(nl.evlavel.cheyenne.daemon.Email)
     */
    public void RemoveEMail(Email mail) {
        // After removal, determineEmailsFor no longer returns this email; the database row is not
        // changed here.
        iEmailList.remove(mail);
    }

}
