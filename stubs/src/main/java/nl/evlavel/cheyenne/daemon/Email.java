/*
 * Stand-in for the Email type of the Cheyenne daemon, the host program that runs VP2's daemon
 * tasks (not rebuilt here): one mail a task hands to the daemon.
 */
package nl.evlavel.cheyenne.daemon;

import java.util.ArrayList;
import java.util.List;

public class Email
{
    private final String iKey;
    private final String iFrom;
    private final String iSubject;
    private String iContent;
    private boolean iHtml = false;
    private final List<String> iTo = new ArrayList<String>();
    private final List<String> iCc = new ArrayList<String>();
    private final List<String> iBcc = new ArrayList<String>();
    private Task iTask = null;

    /**
     * @param pTo first recipient, may be null
     */
    public Email(String pKey, String pFrom, String pTo, String pSubject, String pContent)
    {
        iKey = pKey;
        iFrom = pFrom;
        iSubject = pSubject;
        iContent = pContent;
        if (pTo != null) {
            iTo.add(pTo);
        }
    }

    public String getKey()
    {
        return iKey;
    }

    public List<String> getTo()
    {
        return iTo;
    }

    public void addTo(String pAddress)
    {
        iTo.add(pAddress);
    }

    public void addCC(String pAddress)
    {
        iCc.add(pAddress);
    }

    public void addBCC(String pAddress)
    {
        iBcc.add(pAddress);
    }

    public void setContent(String pContent, boolean pHtml)
    {
        iContent = pContent;
        iHtml = pHtml;
    }

    public void setTask(Task pTask)
    {
        iTask = pTask;
    }

    @Override
    public String toString()
    {
        return "From: " + iFrom + "\nTo: " + String.join(", ", iTo) + "\nCc: " + String.join(", ", iCc)
                + "\nBcc: " + String.join(", ", iBcc) + "\nSubject: " + iSubject
                + "\nContent-Type: " + (iHtml ? "text/html" : "text/plain") + "\n\n" + iContent + "\n";
    }
}
