package nl.teltemex.ventureplan2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.evlavel.cheyenne.daemon.Daemon;
import nl.evlavel.cheyenne.daemon.Email;
import nl.evlavel.cheyenne.daemon.Task;
import nl.evlavel.cheyenne.daemon.utils.CheyenneServerContent;
import nl.evlavel.cheyenne.daemon.utils.DocStore;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;

/**
 * TaskHandler: De taskhandler zorgt er voor dat taken worden afgehandeld.
 * 
 */
public class TaskHandler implements Task
{
	// -------------------------------------------------------------------------
	//
	//                            SERIAL VERSION UID
	//
	// -------------------------------------------------------------------------
	private static final long	serialVersionUID		= 1L;

	//-------------------------------------------------------------------
	//
	//                     SOURCE CODE VERSION MANAGEMENT
	//
	//-------------------------------------------------------------------
	/***
	 * This field contains the source code version string.
	 */
	public final static String	SOURCECODE_VERSION			= "$Revision: 1.2 $";

	// -------------------------------------------------------------------------
	//
	//                           CONSTANTS/PRIVATE VARIABLES
	//
	// -------------------------------------------------------------------------
	private static Logger		log4j						= Log4jUtil.createLogger();

	/**
	 * Returned by determineEmailsFor; this class never adds to it.
	 */
	protected List<Email>		iEmailList = new ArrayList<Email>();

	/**
	 * Holds the session id of the task handled most recently.
	 */
	private String sid;

	public List<Email> determineEmailsFor(Calendar from, Calendar until)
	{
		return iEmailList;
	}

	public String getDescription()
	{
		return "VP2 Task Handler";
	}

	public boolean getReturnsEmail()
	{
		return false;
	}

	public boolean mailIsAlreadySent(String key)
	{
		return false;
	}

	public void setDaemon(Daemon value)
	{
		// nothing to do 
	}
	
	/**
	 * Method Execute: verwerkt alle openstaande taken.
	 * 
	 */
	public boolean Execute()
	{
	 	// Each task ends with a status: 1 stored, 8 storing failed, 9 no temp file or the fetch
	 	// failed.
	 	List<VPTask> lTasks = VPTask.getTasks();
	 	boolean lOk = true;

	 	for( VPTask lTask: lTasks ) 
		{
		    // Maak een temporary file aan.
		    File lAttachment = null;
			try
		    {			
				String lAttachmentName = lTask.getFilename();
				// The file name is the prefix; createTempFile throws IllegalArgumentException when
				// it is shorter than three characters. A null directory means the default temp
				// directory.
				lAttachment = File.createTempFile(lAttachmentName, ".tmp", null);
			} catch (IOException e)
			{
				// lAttachment stays null, so this task ends with status 9.
				log4j.error(e);
			}

		 	// Haal content op via CHEYENNE.
		 	CheyenneServerContent lChyHtml = new CheyenneServerContent(lTask.getUrl(), "text/xml" , lAttachment);
		 	// The session from the fetch is reused for the docstore request.
		 	sid = lChyHtml.iSessionID;
            
		 	// Overwritten for every task, so it reflects only the current one.
		 	lOk = lChyHtml.isOk();
	    
            // Kopieer gegenereerde file naar de docstore
    		if (lAttachment != null && lOk)
    		{
    			try
    			{
    				// opbouw multipart parts:
    			    DocStore lDocstore = new DocStore(sid);
    			 
    			    // P_DOC_ID links the stored file to the task's document.
    			    Part[] lParts = {
    					new StringPart("URL", lTask.getUrl()),
    					new StringPart("sid", sid),
    		            new StringPart("P_DOC_ID", String.valueOf(lTask.getDoc_id())),
    		            new FilePart(lAttachment.getName(), lTask.getFilename(), lAttachment)
    			    };
    			 
    			    // Sla op in de docstore
    			    lDocstore.Store(lAttachment, lAttachment.getName(), lParts, lTask.getDocstore_path());          
   				    lTask.setStatus(1);
    			    
    			} catch (IOException e)
    			{
    				log4j.error(e);
    				lTask.setStatus(8);    			    
    			}
    		}
    		else
    		{
    			lTask.setStatus(9);        		    
    		}
    		if (lAttachment != null)
    		{
    			lAttachment.delete();
    		}
		}
		// Always false, whatever the task outcomes were.
		return false;
	}


	/**
	 *  Methods moeten in deze class geimplementeerd zijn ondanks TaskHandler zelf geen EMAIL ondersteuning biedt.
	 */
	public void markMailAsSent(String key)
	{
		// nothing to do
	}

	public void markMailAsError(String key, String error)
	{
		// nothing to do
	}

	public void RemoveEMail(Email mail)
	{
		// nothing to do
	}

}
