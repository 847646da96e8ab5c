/*
 * Wraps a SOAP service, configured by the CLOCKWISE.wsdl, CLOCKWISE.username and
 * CLOCKWISE.password settings, that fetches, searches, inserts and updates project, klant,
 * contactpersoon and koppeling records as dom4j documents. All instances share one static
 * SoapClient built by the first constructor call, so a constructor must run before any method is
 * used. Lookups wrap an escaped ID or a PAR query in a parameters document and return the first
 * RECORD or RESULTS node of the reply. Inserts and updates send the whole document that owns the
 * given node and return the first ID node of the reply. Each service call catches and logs any
 * exception and returns null instead of throwing, and the two copy methods chain lookups and
 * inserts to duplicate records under a new parent.
 */
package nl.teltemex.ventureplan2;

import nl.knowledgeplaza.soaptools.client.SoapClient;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;

public class ClockWiseSOAP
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
	public final static String	SOURCECODE_VERSION			= "$Revision: 1.1 $";

	// -------------------------------------------------------------------------
	//
	//                           CONSTANTS/PRIVATE VARIABLES
	//
	// -------------------------------------------------------------------------
	private static Logger		log4j						= Log4jUtil.createLogger();
	/**
	 * Shared by all instances: later constructors find it non-null and keep the client of the
	 * first one, so settings read after that first construction are never applied.
	 */
	private static SoapClient  iClient = null;

	// -------------------------------------------------------------------------
	//
	//                          CONSTRUCTORS
	//
	// -------------------------------------------------------------------------

	public ClockWiseSOAP()
	{
	    if(iClient == null) {
    		if(log4j.isDebugEnabled()) log4j.debug("Creating client for CLOCKWISE:");
    		String lWsdl = ConfigurationProperties.get().get("CLOCKWISE.wsdl");
    		if(log4j.isDebugEnabled()) log4j.debug("CLOCKWISE wsdl "+ lWsdl);
    		String lUsername = ConfigurationProperties.get().get("CLOCKWISE.username");
    		if(log4j.isDebugEnabled()) log4j.debug("CLOCKWISE user " + lUsername);
    		String lPassword = ConfigurationProperties.get().get("CLOCKWISE.password");
    		// Logs only whether a password is present, never its value.
    		if(log4j.isDebugEnabled()) log4j.debug("CLOCKWISE password set: " + (lPassword != null));
    		iClient = new SoapClient(lWsdl);
    		iClient.setPassword(lPassword);
    		iClient.setUsername(lUsername);
	    }
	}

	// Escapes XML special characters in a value that is placed inside a request document
	private static String escapeXml(String pValue)
	{
	    // A null ID returns null, which string concatenation in the callers turns into the text
	    // "null", so the request then carries <ID>null</ID>.
	    if (pValue == null) return null;
	    // The ampersand must be replaced first, or the entities made by the later replacements
	    // would be escaped again: "a<b" gives "a&lt;b", not "a&amp;lt;b".
	    return pValue.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	/**
	 * Sends <parameters><ID>escaped id</ID></parameters> to the getProject operation and returns
	 * the first RECORD element of the reply. It returns null when there is none or when parsing or
	 * the call throws, the exception being logged; cloneProject uses the result as the source
	 * record.
	 */
	public Node getProject(String pClockwiseId)
	{
	    Node lResult = null;
	    Document param = null;
	    try {
	        param = DocumentHelper.parseText("<parameters><ID>"+escapeXml(pClockwiseId)+ "</ID></parameters>");
	        Document doc = iClient.invoke("getProject",param);
	        // The // path searches from the reply's root, so a reply holding several RECORD
	        // elements yields only the first in document order.
	        lResult = doc.selectSingleNode("//RECORD");
	    } catch(Exception e) {
	        log4j.error("Error getting project from Clockwise", e);
	    }  
	    return lResult;
	}

    /**
     * Searches projects whose PAR field equals the given ID, asking the service for at most 100
     * results, and returns the RESULTS element or null on failure; cloneProject reads the child
     * IDs from its item/ID elements.
     */
    public Node listProjectsByParent(String pClockwiseId)
    {
        Node lResult = null;
        Document param = null;
        String msg = "<QUERY><QUERYPARTS>"+
        "	<item>"+
        "    <NAME>PAR</NAME>"+
        "    <VALUE>"+escapeXml(pClockwiseId)+"</VALUE>"+
        "</item></QUERYPARTS>" +
        "<MAXRESULTS>100</MAXRESULTS>" +
        "</QUERY>";
        try {
            param = DocumentHelper.parseText("<parameters>" +msg+"</parameters>");
            Document doc = iClient.invoke("searchProject",param);
            lResult = doc.selectSingleNode("//RESULTS");
        } catch (Exception e) {
            log4j.error("Error getting project from Clockwise", e);
        }
        return lResult;
    }

    /**
     * Same request shape as getProject, against the getKlant operation.
     */
    public Node getKlant(String pClockwiseId)
    {
        Node lResult = null;
        Document param = null;
        try {
            param = DocumentHelper.parseText("<parameters><ID>"+escapeXml(pClockwiseId)+ "</ID></parameters>");
            Document doc = iClient.invoke("getKlant",param);
            lResult = doc.selectSingleNode("//RECORD");
        } catch(Exception e) {
            log4j.error("Error getting klant from Clockwise", e);
        }  
        return lResult;
    }

    /**
     * Sends the entire document that owns pParam, not only the node itself, to insertKlant and
     * returns the first ID element of the reply. A null pParam throws a NullPointerException
     * inside the try, so it is logged and null is returned like any other failure.
     */
    public Node createKlant(Node pParam)
    {
        Node lResult = null;
        try {
            Document doc = iClient.invoke("insertKlant",pParam.getDocument());
            lResult = doc.selectSingleNode("//ID");
        } catch(Exception e) {
            log4j.error("Error creating klant in Clockwise", e);
        }  
        return lResult;
    }

    /**
     * Same pattern against insertProject; cloneProject takes the text of the returned ID node as
     * the parent for the next level.
     */
    public Node createProject(Node pParam)
    {
        Node lResult = null;
        try {
            Document doc = iClient.invoke("insertProject",pParam.getDocument());
            lResult = doc.selectSingleNode("//ID");
        } catch(Exception e) {
            log4j.error("Error creating project in Clockwise", e);
        }  
        return lResult;
    }

    /**
     * Sends the owning document of pParam to updateKlant and returns the reply's first ID node, or
     * null after logging a failure.
     */
    public Node updateKlant(Node pParam)
    {
        Node lResult = null;
        try {
            Document doc = iClient.invoke("updateKlant",pParam.getDocument());
            lResult = doc.selectSingleNode("//ID");
        } catch(Exception e) {
            log4j.error("Error updating klant in Clockwise", e);
        }  
        return lResult;
    }

    /**
     * Same pattern against updateProject.
     */
    public Node updateProject(Node pParam)
    {
        Node lResult = null;
        try {
            Document doc = iClient.invoke("updateProject",pParam.getDocument());
            lResult = doc.selectSingleNode("//ID");
        } catch(Exception e) {
            log4j.error("Error updating project in Clockwise", e);
        }  
        return lResult;
    }

    /**
     * Same pattern against insertContactpersoon.
     */
    public Node createContactPersoon(Node pParam)
    {
        Node lResult = null;
        try {
            Document doc = iClient.invoke("insertContactpersoon",pParam.getDocument());
            lResult = doc.selectSingleNode("//ID");
        } catch(Exception e) {
            log4j.error("Error creating contactpersoon in Clockwise", e);
        }  
        return lResult;
    }

    /**
     * Same pattern against updateContactpersoon.
     */
    public Node updateContactPersoon(Node pParam)
    {
        Node lResult = null;
        try {
            Document doc = iClient.invoke("updateContactpersoon",pParam.getDocument());
            lResult = doc.selectSingleNode("//ID");
        } catch(Exception e) {
            log4j.error("Error updating contactpersoon in Clockwise", e);
        }  
        return lResult;
    }

    /**
     * Copies the project tree below pSource to below pTarget, depth first. Each record must hold
     * ID, CTIME, CUSER, MTIME, MUSER and PAR. A lookup or insert that fails is logged by its
     * helper and leaves out that part of the tree.
     */
    public void cloneProject(String pSource, String pTarget)
    {
        Node res = listProjectsByParent(pSource);
        // A failed search ends this branch of the copy without an error.
        if (res == null) return;
        // The path starts with //, so dom4j evaluates it from the root of the whole reply document
        // rather than from res itself.
        for (Node child : res.selectNodes("//item/ID")) {
            Node orgProject = getProject(child.getStringValue());
            // A failed read skips that child and, with it, its whole subtree.
            if (orgProject == null) continue;
            // The detached ID node keeps its text, so the recursion below can still read the
            // source ID after it is removed from the request. If any of these fields is absent,
            // selectSingleNode returns null and the resulting NullPointerException is not caught
            // here.
            Node orgId = orgProject.selectSingleNode("//ID").detach();
            orgProject.selectSingleNode("//CTIME").detach();
            orgProject.selectSingleNode("//CUSER").detach();
            orgProject.selectSingleNode("//MTIME").detach();
            orgProject.selectSingleNode("//MUSER").detach();
            // Re-parents the copy: the request's PAR now holds the target ID.
            orgProject.selectSingleNode("//PAR").setText(pTarget);
            Node newProject = createProject(orgProject);
            // Recursing before the next sibling copies each subtree completely first. Example:
            // source S has children A and B, and A has child C; copying to T inserts A' under T,
            // then C' under A', and only then B' under T. A null insert result skips that subtree.
            if (newProject != null) cloneProject(orgId.getStringValue(), newProject.getStringValue());
        }
    }

    /**
     * Copies the links under pSource to pTarget, one level only, leaving out the ID, audit and
     * TELTEMEX fields.
     */
    public void copyKoppelingen(String pSource, String pTarget)
    {
        // Same steps as cloneProject but one level only, with no recursion.
        Node res = listKoppelingen(pSource);
        if (res == null) return;
        for (Node child : res.selectNodes("//item/ID")) {
            Node orgKoppeling = getKoppeling(child.getStringValue());
            if (orgKoppeling == null) continue;
            orgKoppeling.selectSingleNode("//ID").detach();
            orgKoppeling.selectSingleNode("//CTIME").detach();
            orgKoppeling.selectSingleNode("//CUSER").detach();
            orgKoppeling.selectSingleNode("//MTIME").detach();
            orgKoppeling.selectSingleNode("//MUSER").detach();
            orgKoppeling.selectSingleNode("//TELTEMEX_FONDS").detach();
            orgKoppeling.selectSingleNode("//TELTEMEX_FASE_LEAD").detach();
            orgKoppeling.selectSingleNode("//TELTEMEX_FASE_PROSPECT").detach();
            orgKoppeling.selectSingleNode("//TELTEMEX_FASE_BEHEER").detach();
            orgKoppeling.selectSingleNode("//TELTEMEX_FASE_AFHANDELING").detach();
            orgKoppeling.selectSingleNode("//TELTEMEX_FASE_EXIT").detach();
            orgKoppeling.selectSingleNode("//PAR").setText(pTarget);
            // The returned ID is not used; a failed insert is only logged by createKoppeling, and
            // the loop moves on to the next link.
            createKoppeling(orgKoppeling);
        }
        
    }

    /**
     * Like listProjectsByParent, but against searchKoppeling and asking for up to 500 results.
     */
    public Node listKoppelingen(String pClockwiseId)
    {
        Node lResult = null;
        Document param = null;
        String msg = "<QUERY><QUERYPARTS>"+
        "	<item>"+
        "    <NAME>PAR</NAME>"+
        "    <VALUE>"+escapeXml(pClockwiseId)+"</VALUE>"+
        "</item></QUERYPARTS>" +
        "<MAXRESULTS>500</MAXRESULTS>" +
        "</QUERY>";
        try {
            param = DocumentHelper.parseText("<parameters>" +msg+"</parameters>");
            Document doc = iClient.invoke("searchKoppeling",param);
            lResult = doc.selectSingleNode("//RESULTS");
        } catch (Exception e) {
            log4j.error("Error getting koppelingen from Clockwise", e);
        }
        return lResult;
    }

    /**
     * Same request shape as getProject, against getKoppeling.
     */
    public Node getKoppeling(String pClockwiseId)
    {
        Node lResult = null;
        Document param = null;
        try {
            param = DocumentHelper.parseText("<parameters><ID>"+escapeXml(pClockwiseId)+ "</ID></parameters>");
            Document doc = iClient.invoke("getKoppeling",param);
            lResult = doc.selectSingleNode("//RECORD");
        } catch(Exception e) {
            log4j.error("Error getting koppeling from Clockwise", e);
        }  
        return lResult;
    }

    /**
     * Sends the owning document of pParam to insertKoppeling; copyKoppelingen ignores the returned
     * ID.
     */
    public Node createKoppeling(Node pParam)
    {
        Node lResult = null;
        try {
            Document doc = iClient.invoke("insertKoppeling",pParam.getDocument());
            lResult = doc.selectSingleNode("//ID");
        } catch(Exception e) {
            log4j.error("Error creating koppeling in Clockwise", e);
        }  
        return lResult;
    }
}
