/*
 * Stand-in for the Cheyenne daemon, the host program that runs VP2's daemon tasks (not rebuilt
 * here). Its main does the host's part once: for each task class named on the command line it
 * creates the task and executes it; the mails of a task that returns email are "sent" by printing
 * them, then marked sent, or in error where they have no recipient.
 */
package nl.evlavel.cheyenne.daemon;

import java.util.ArrayList;
import java.util.Calendar;

public class Daemon
{
    public static void main(String[] pArgs) throws Exception
    {
        Daemon lDaemon = new Daemon();
        for (String lClassName : pArgs) {
            Task lTask = (Task) Class.forName(lClassName).getDeclaredConstructor().newInstance();
            lTask.setDaemon(lDaemon);
            System.out.println("Running " + lTask.getDescription());
            lTask.Execute();
            if (lTask.getReturnsEmail()) {
                lDaemon.sendMails(lTask);
            }
        }
    }

    private void sendMails(Task pTask)
    {
        Calendar lUntil = Calendar.getInstance();
        Calendar lFrom = (Calendar) lUntil.clone();
        lFrom.add(Calendar.DAY_OF_MONTH, -1);
        for (Email lMail : new ArrayList<Email>(pTask.determineEmailsFor(lFrom, lUntil))) {
            if (!pTask.mailIsAlreadySent(lMail.getKey())) {
                if (lMail.getTo().isEmpty()) {
                    pTask.markMailAsError(lMail.getKey(), "Error: no recipient");
                } else {
                    System.out.println(lMail);
                    pTask.markMailAsSent(lMail.getKey());
                }
            }
            pTask.RemoveEMail(lMail);
        }
    }
}
