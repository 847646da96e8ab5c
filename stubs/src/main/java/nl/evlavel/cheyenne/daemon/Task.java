/*
 * Stand-in for the Task type of the Cheyenne daemon, the host program that runs VP2's daemon tasks
 * (not rebuilt here): what the daemon asks of a task.
 */
package nl.evlavel.cheyenne.daemon;

import java.util.Calendar;
import java.util.List;

public interface Task
{
    void setDaemon(Daemon pValue);

    String getDescription();

    boolean getReturnsEmail();

    /**
     * Does the task's work once.
     */
    boolean Execute();

    /**
     * The mails the daemon is to send, for a task that returns email.
     */
    List<Email> determineEmailsFor(Calendar pFrom, Calendar pUntil);

    boolean mailIsAlreadySent(String pKey);

    void markMailAsSent(String pKey);

    void markMailAsError(String pKey, String pError);

    void RemoveEMail(Email pMail);
}
