/*
 * Serves a download of a template document merged with its test data, as a docx or a PDF. The
 * constructor resolves a JDBC pool named in configuration, and each GET passes the P_DOCTYPE_ID
 * parameter and the session ID to doPreview. doPreview queries the template's stored name, title
 * and test data JSON, opens the template from the document store and the data from the local base
 * URL, and merges them with DocMerge into the response. For PDF the merged docx first goes through
 * a temp file, which ConvertWordToPdf then writes to the response.
 */
package nl.teltemex.ventureplan2.servlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import nl.buildersenperformers.docmerge.DocMerge;
import nl.buildersenperformers.docmerge.DocMergeException;
import nl.evlavel.pdfconversie.ConvertWordToPdf;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.JdbcUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.knowledgeplaza.util.pool.JdbcConnectionPool;
import nl.knowledgeplaza.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

/**
 *
 * Class for downloading a merged docx or pdf file
 *
 */
public class MergePreview extends HttpServlet 
{  
    private static final long serialVersionUID = 1L;
	public final static String SOURCECODE_VERSION = "$Revision: 1.2 $";
    private static Logger log4j = Log4jUtil.createLogger();
    /**
     * Pool name from the defaultJdbcConnectionName configuration key, read once in the
     * constructor.
     */
    private String iJdbcPool = null;
    /**
     * Shared by every request this servlet instance handles; set once in the constructor.
     */
    private JdbcConnectionPool iJdbcConnectionPool = null;
    /**
     * Finds, for one template document id, the URL-encoded name of the active stored file of the
     * latest version, the document title and the test_dataurl of the doctype linked in
     * vp_doc_templates; only documents of doctype TEMPLATE match.
     */
    private static final String cTemplateSql =
      "select\r\n" + 
    "      urlencode(gd.name) tmpl_name, d.title, ddt.test_dataurl  from vp_doc_templates t\r\n" + 
      "  join vp_document d on d.doc_id = t.doc_id\r\n" + 
      "  join vp_doctype dt on dt.doctype_id = d.doctype_id and dt.doctype_code = 'TEMPLATE'\r\n" + 
      "  join vp_doc_version dv on dv.doc_id = d.doc_id and dv.version_nr = vp_documents.getlastversion(d.doc_id)\r\n" + 
      "  join gen_document gd on gd.doc_id = dv.provider_id and gd.active =1\r\n" + 
     "  join vp_doctype ddt on t.doctype_id=ddt.doctype_id  where t.doc_id = ?";
    
    public MergePreview()   
    {
    	log4j.info ("MergePreview constructor called");
    	iJdbcPool = ConfigurationProperties.get ().get ("defaultJdbcConnectionName");
    	if (log4j.isDebugEnabled ())
    		log4j.debug ("JdbcPool=" + iJdbcPool);
    	
    	iJdbcConnectionPool = JdbcConnectionPoolFactory.getConnectionPool 
    			(iJdbcPool);
    	
    	log4j.info ("MergePreview constructor returns");
    }
    
    protected void doGet (HttpServletRequest pReq, HttpServletResponse pResp) throws ServletException, IOException
    {
        // Integer.valueOf throws NumberFormatException when the parameter is missing or not
        // numeric, so such a request fails before any database work.
        Integer lDocTypeId =Integer.valueOf( pReq.getParameter ("P_DOCTYPE_ID"));
        doPreview (lDocTypeId, pReq.getSession().getId(), pResp);
    }
    
    /**
     * The id is used both as the query parameter and as P_DOC_ID in the template URL, and pSession
     * replaces %sid% so the store and data services see the caller's session; SQL, I/O and merge
     * errors all surface as ServletException.
     */
    public void doPreview (Integer pDocTypeId, String pSession, HttpServletResponse pOut) throws ServletException
    {
            String lDocstoreBase = ConfigurationProperties.get ().get ("DOCSTORE_BASE");
           	String lLocalBase = ConfigurationProperties.get().get("LOCAL_BASE");
            Connection lConn = null;
            InputStream lIn = null;
            InputStream lData = null;
            JSONObject lDataUrls = null;
            Object[] lParams = new Object[] { pDocTypeId };
            try
            {
                lConn = getConnection ();
                JdbcUtil.JdbcMap lValues = JdbcUtil.queryAsMap (lConn,cTemplateSql, lParams);
                
                System.out.println (lValues);

                
                String lAttachmentName = lValues.getString ("title") + "_OUT." + "docx";
                // test_dataurl holds JSON whose Word key gives the data URL and whose optional
                // RenderAs key picks the output; only a JSON object is taken as lDataUrls.
                JSON lJSON = JSONSerializer.toJSON (lValues.getString ("test_dataurl"));
               
                if (lJSON instanceof JSONObject)
                	lDataUrls = (JSONObject) lJSON;
                String sid = pSession;
                String lUrl = lDocstoreBase + lValues.getString ("tmpl_name");
                // Example: for id 42 and session ABC the URL becomes DOCSTORE_BASE plus tmpl_name
                // plus ?P_DOC_ID=42&sid=ABC once the placeholder is replaced.
                lUrl = lUrl + "?P_DOC_ID=" + pDocTypeId+"&sid=%sid%";
                lUrl = lUrl.replace ("%sid%", sid);
                // The data URL is relative to LOCAL_BASE, not to the document store.
                String lDataUrl = lLocalBase + lDataUrls.getString ("Word");
                lDataUrl = lDataUrl.replace ("%sid%", sid);
                URL lTemplateDoc = new URL (lUrl);
                URL lXmlDoc = new URL (lDataUrl);
                // Both streams are opened before any header is set, so an unreachable template or
                // data URL fails the request before download headers go out.
                lIn = lTemplateDoc.openStream ();
                lData = lXmlDoc.openStream ();
                // Only the exact value pdf selects PDF output; any other value, or no RenderAs
                // key, gives a docx.
                if (lDataUrls.containsKey ("RenderAs") && lDataUrls.getString ("RenderAs").equals ("pdf"))
                {
                	pOut.setContentType ("application/pdf");
                    pOut.setHeader ("Content-Disposition", "attachment;filename=" + lValues.getString ("title") + "_OUT." + "pdf");
                    pOut.setHeader ("Pragma", "anytextexeptno-cache,true");
                    pOut.setHeader ("Cache-Control", "max-arg=0");
                	// The merge writes to this temp file, whose contents are then read back as the
                	// converter's input; the name starts with the title plus _OUT.
                	File lFile = File.createTempFile (lValues.getString ("title") + "_OUT", ".pdf", null);
                    lFile.deleteOnExit ();
                    OutputStream lOut = new FileOutputStream (lFile);
                    DocMerge lMerger = new DocMerge ();
                    try
                    {
                        lMerger.merge (lIn, lData, lOut);
                    }
                    catch (DocMergeException e)
                    {
                        // On a merge failure the partial file is closed and removed before the
                        // exception is rethrown.
                        lOut.close ();
                        lFile.delete ();
                        throw e;
                    }
                    finally
                    {
                        lOut.close ();
                    }
                    InputStream lPdf = new FileInputStream (lFile);
                    try
                    {
                    	// Conversion failures are wrapped in IOException, which the outer catch
                    	// turns into ServletException; the temp file is deleted either way.
                    	ConvertWordToPdf.convert (lPdf, pOut.getOutputStream ());
                    }
                    catch (Exception e)
                    {
                    	throw new IOException (e);
                    }
                    finally
                    {
                        lPdf.close ();
                        lFile.delete ();
                    }
                }
                else {
                	pOut.setContentType ("application/msword");
                    pOut.setHeader ("Content-Disposition", "attachment;filename=" + lValues.getString ("title") + "_OUT." + "docx");
                    pOut.setHeader ("Pragma", "anytextexeptno-cache,true");
                    pOut.setHeader ("Cache-Control", "max-arg=0");
                    

                    DocMerge lMerger = new DocMerge ();

                    // Without PDF rendering the merge writes straight into the response stream,
                    // with no temp file.
                    lMerger.merge (lIn, lData, pOut.getOutputStream ());
                    

                }
                
            }
            catch (SQLException | IOException | DocMergeException e)
            {
                throw new ServletException (e);
            }
            finally
            {
                // Runs on success and failure alike, releasing the borrowed connection and
                // whichever URL streams were opened.
                JdbcUtil.close (lConn);
                if (lIn != null)
                    IOUtil.close (lIn);
                if (lData != null)
                    IOUtil.close (lData);
            }
            
    }
    
    private Connection getConnection ()    
    {
    	log4j.info ("MergePreview.getConnection called");
    	
    	Connection lConn = null;
    	
    	if (log4j.isDebugEnabled ())
    		log4j.debug ("Borrowing connection from pool");
    	// Each call takes a connection from the shared pool; the caller owns it until it is
    	// released.
    	lConn = iJdbcConnectionPool.borrowConnection ();
    	
    	log4j.info ("MergePreview.getConnection returns, value=" + lConn);
    	return lConn;
    }

    /**
     * Geef een connectie terug.
     * @param pConn Db-connectie; wordt genegeerd als <code>null</code>.
     *
     */
    private void returnConnection (Connection pConn)
    {
	log4j.info ("MergePreview.returnConnection called, conn=" + pConn);
	if (pConn != null)
	{
            if (log4j.isDebugEnabled ())
		log4j.debug ("Returning connection from pool");
	    iJdbcConnectionPool.returnConnection (pConn);
	}
    }

}
