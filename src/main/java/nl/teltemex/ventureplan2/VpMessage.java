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
 * One row of p_message. getMessages builds these, and VpMail turns them into mails and writes the
 * outcome back by id.
 */
public class VpMessage
{
    private static final long serialVersionUID = 1L;
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

    private static Logger log4j = Log4jUtil.createLogger();

    private String iMessage;
    private String iSubject;
    private long iMessageQNr;
    private String iType;
    private String iEMail;
    private String iCc;
    private String iBcc;
    private int iStatus;
    private Date iSendDate;
    
    /**
     * Getter for p_content. Any text that is included in this message.
     * @return
     */
    public String getMessage() {
        return iMessage;
    }

    /**
     * Setter for p_content. Any text that is included in this message.
     * @param message
     */
    public void setMessage(String message) {
        iMessage = message;
    }
    /**
     * Getter for p_subject. The subject field of the message.
     * @return
     */
    public String getSubject() {
        return iSubject;
    }

    /**
     * Setter for p_subject. The subject field of the message.
     * @param subject
     */
    public void setSubject(String subject) {
        iSubject = subject;
    }
    
    /**
     * Getter for p_message_id. Unique integer that identifies the mail.
     * @return
     */
    public long getMessageQNr() {
        return iMessageQNr;
    }

    /**
     * Setter for p_message_id. Unique integer that identifies the mail.
     * @param messageQNr
     */
    public void setMessageQNr(long messageQNr) {
        iMessageQNr = messageQNr;
    }

    /**
     * Getter for p_type. Type of the message.
     * @return
     */
    public String getType() {
        return iType;
    }

    /**
     * Setter for p_type. Type of the message.
     * @param type
     */
    public void setType(String type) {
        iType = type;
    }

    /**
     * Getter for p_email. Destination e-mail address.
     * @return
     */
    public String getEMail() {
        return iEMail;
    }

    /**
     * Setter for p_email. Destination e-mail address.
     * @param mail
     */
    public void setEMail(String mail) {
        iEMail = mail;
    }

    /**
     * Getter for p_cc. Copy destination e-mail address.
     * 
     * @return
     */
    public String getCc() {
        return iCc;
    }
    
    /**
     * Setter for p_cc. Copy destination e-mail address.
     * @param cc
     */
    public void setCc(String cc) {
        iCc = cc;
    }

    /**
     * Getter for p_bcc; Blind copy destination e-mail address.
     * @return
     */
    public String getBcc() {
        return iBcc;
    }

    /**
     * Setter for p_bcc; Blind copy destination e-mail address.
     * @param bcc
     */
    public void setBcc(String bcc) {
        iBcc = bcc;
    }
    /**
     * 
     * Getter for p_status. The status indicator for the email.
     * 
     * 0 - not send
     * 1 - has been send.
     * 9-  toon fout.
     * @return
     */
    public int getStatus() {
        return iStatus;
    }
    /**
     * 
     * Setter for p_status. The status indicator for the email.
     * 
     * 0 - not send
     * 1 - has been send.
     * 9-  toon fout.
     * @param status
     */
        public void setStatus(int status) {
        iStatus = status;
    }

        /**
         * Getter for p_senddate. Date when message was send
         * 
         * @return
         */
    public Date getSendDate() {
        return iSendDate;
    }
    
        /**
         * Setter for p_senddate. Date when message was send
         * 
         * @param sendDate
         */
    public void setSendDate(Date sendDate) {
        iSendDate = sendDate;
    }
    
    
    /**
     * Constructor.
     * 
     */
    public VpMessage(String mail,String message,long messageQNr,Date sendDate,int status, String subject, String type) {
        iEMail=mail;
        iMessage=message;
        iMessageQNr=messageQNr;
        iSendDate=sendDate;
        iStatus=status;
        iSubject=subject;
        iType=type;
    }
    /**
     * Constructor.
     * 
     */
    public VpMessage() {
    }
    
    /**
     * Retrieves the messages of the given type that have not been sent yet.
     * @param pType 
     * @return
     */
    public static List<VpMessage> getMessages(String pType) {
        // Returns a new list, never null. Only rows with status 0 or null are selected, so rows
        // that VpMail has marked 1 or 9 are left out.
        List<VpMessage> lMessages = new ArrayList<VpMessage>();
   
        if (log4j.isDebugEnabled()) {
            log4j.debug("Getting messages for type: " + pType);
        }
        
        // Retrieve the connection pool
        String lConnectionPoolName = ConfigurationProperties.get()
                .get( "Daemon.connectionPool" );
        if (log4j.isDebugEnabled()) {
            log4j.debug("Using connection pool: " + lConnectionPoolName);
        }
        // Columns are read back by name below, so the table must keep these column names. The type
        // is bound as a parameter rather than joined into the SQL text.
        String lSql =
            "SELECT " +
            "*   FROM p_message WHERE (p_status=0 OR p_status is null) AND p_type=?";

        JdbcConnectionPool lJdbcConnectionPool = JdbcConnectionPoolFactory
                .getConnectionPool( lConnectionPoolName );

        Connection lConnection = null;
        PreparedStatement lPreparedStatement = null;
        ResultSet lResultSet = null;

        VpMessage lMessage = null;
        
        try
        {
            if (log4j.isDebugEnabled()) {
                log4j.debug("Borrowing connection from pool");
            }
            lConnection = lJdbcConnectionPool.borrowConnection();
            SqlBuilder lSqlBuilder = new SqlBuilder();
            lSqlBuilder.append( lSql );
            lPreparedStatement = lSqlBuilder.prepareStatement( lConnection );
            // Exact match on p_type. VpMail asks for "TEXT" and for "CHY".
            lPreparedStatement.setString( 1, pType);
            lResultSet = lPreparedStatement.executeQuery();
            while( lResultSet.next() )
            {
                // A new object per row, because reusing one would leave every list entry pointing
                // at the last row read.
                lMessage = new VpMessage();
                //
                // Zet de gevonden query resultaat waarden in het object.
                //
                if (lResultSet.getObject( "P_CONTENT" ) != null) {
                    lMessage.setMessage(lResultSet.getString( "P_CONTENT" ));
                }
                if (lResultSet.getObject( "p_SUBJECT" ) != null) {
                    lMessage.setSubject(lResultSet.getString( "p_SUBJECT" ));
                }
                if (lResultSet.getObject( "P_MESSAGE_ID" ) != null) {
                    lMessage.setMessageQNr(lResultSet.getLong( "P_MESSAGE_ID" ));
                }
                if (lResultSet.getObject( "p_TYPE" ) != null) {
                    lMessage.setType(lResultSet.getString( "p_TYPE" ));
                }
                if (lResultSet.getObject( "P_EMAIL" ) != null) {
                    lMessage.setEMail(lResultSet.getString( "P_EMAIL" ));
                }
                if (lResultSet.getObject( "P_CC" ) != null) {
                    lMessage.setCc(lResultSet.getString( "P_CC" ));
                }
                if (lResultSet.getObject( "P_BCC" ) != null) {
                    lMessage.setBcc(lResultSet.getString( "P_BCC" ));
                }
                if (lResultSet.getObject( "P_STATUS" ) != null) {
                    lMessage.setStatus(lResultSet.getInt( "P_STATUS" ));
                }
                if (lResultSet.getObject( "P_SENDDATE" ) != null) {
                    lMessage.setSendDate(lResultSet.getDate( "P_SENDDATE" ));
                }
                
                lMessages.add( lMessage );
            }

        }
        catch( SQLException e )
        {
            // Rows read before the failure are still returned, so the list may be partial or
            // empty. The caller cannot tell this apart from having nothing to send.
            log4j.warn( "Could not get messages of type " + pType, e );
        }
        finally
        {
            JdbcUtil.close( lPreparedStatement );
            if( lJdbcConnectionPool != null )
            {
                lJdbcConnectionPool.returnConnection( lConnection );
            }
        }
        
        return lMessages;
    }
   
}
// EOF
