/*
 * Pushes pending organisation and project changes to Clockwise as a daemon task. Execute fetches
 * the clockwise changes for each table, hands each change to one shared ClockWise instance
 * according to its change type, and marks it as succeeded or failed. The mail-related task methods
 * return false, null or nothing, and getReturnsEmail reports false.
 */
package nl.teltemex.ventureplan2;

import java.util.Calendar;
import java.util.List;

import nl.evlavel.cheyenne.daemon.Daemon;
import nl.evlavel.cheyenne.daemon.Email;
import nl.evlavel.cheyenne.daemon.Task;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

public class ChangeHandler implements Task
  {
  private static final long serialVersionUID = 1L;

  public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
  
  private static Logger log4j = Log4jUtil.createLogger ();

  /**
   * @see nl.evlavel.cheyenne.daemon.job.Job#setDaemon(nl.evlavel.cheyenne.daemon.Daemon)
   */
  @Override
  public void setDaemon(Daemon pValue)
    {
    }

  /**
   * @see nl.evlavel.cheyenne.daemon.Task#getDescription()
   */
  @Override
  public String getDescription()
    {
    return "VP2 Change Handler";
    }

  /**
   * @see nl.evlavel.cheyenne.daemon.Task#getReturnsEmail()
   */
  @Override
  public boolean getReturnsEmail()
    {
    // Reports that this task produces no mail, which matches the empty mail methods further down.
    return false;
    }

  /** 
   * Overridden.
   *
   */
  @Override
  public boolean Execute()
    {
    List<vp_change> lChanges = null;
    
    // One instance serves both loops, so its REST client and any access token it has fetched are
    // reused for every change in this run.
    ClockWise lCW = new ClockWise();
    
    // Get the organisation changes for clockwise
    lChanges = vp_change.getChanges("vp_organisation", "clockwise");
    // Type U updates and type C creates; any other type makes no call but still reaches
    // markAsSuccess. A failure in one change is caught inside the loop and does not stop the
    // others.
    for (vp_change lChange : lChanges)
      {
      try
        {
        if (lChange.getChangeType().equalsIgnoreCase("U"))
          {
          lCW.updateOrganisation(lChange);
          }
        else if (lChange.getChangeType().equalsIgnoreCase("C"))
          {
          lCW.createOrganisation(lChange);
          }
        lChange.markAsSuccess();
        }
      catch (Exception e)
        {
        // Records the failure on the change with code 8 and the exception message, then the loop
        // continues with the next change.
        lChange.markAsError(8, e.getMessage());
        }
      }
    
    // Project changes run only after every organisation change has been handled, using the same
    // dispatch on change type.
    lChanges = vp_change.getChanges("vp_project", "clockwise");
    for (vp_change lChange : lChanges)
      {
      try
        {
        if (lChange.getChangeType().equalsIgnoreCase("U"))
          {
          lCW.updateProject(lChange);

          }
        else if (lChange.getChangeType().equalsIgnoreCase("C"))
          {
          lCW.createProject(lChange);

          }
        lChange.markAsSuccess();
        }
      catch (Exception e)
        {
        lChange.markAsError(8, e.getMessage());
        }
      }

    // Returns false whatever the outcome; the result for each change is kept only through its mark
    // call.
    return false;
    }
  
  /**
   * @see nl.evlavel.cheyenne.daemon.Task#determineEmailsFor(java.util.Calendar, java.util.Calendar)
   */
  @Override
  public List<Email> determineEmailsFor(Calendar pFrom, Calendar pUntil)
    {
    // Produces no mails and returns null, not an empty list.
    return null;
    }

  /**
   * @see nl.evlavel.cheyenne.daemon.Task#mailIsAlreadySent(java.lang.String)
   */
  @Override
  public boolean mailIsAlreadySent(String pKey)
    {
    return false;
    }

  /**
   * @see nl.evlavel.cheyenne.daemon.Task#markMailAsSent(java.lang.String)
   */
  @Override
  public void markMailAsSent(String pKey)
    {
    }

  /**
   * @see nl.evlavel.cheyenne.daemon.Task#markMailAsError(java.lang.String, java.lang.String)
   */
  @Override
  public void markMailAsError(String pKey, String pError)
    {
    }

  /**
   * @see nl.evlavel.cheyenne.daemon.Task#RemoveEMail(nl.evlavel.cheyenne.daemon.Email)
   */
  @Override
  public void RemoveEMail(Email pMail)
    {
    }
  }
