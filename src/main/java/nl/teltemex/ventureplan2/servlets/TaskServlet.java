/*
 * Runs a queued document task chosen by task_id, stores the result in the document store and then
 * includes a follow-up page named by next_url. doGet checks next_url with validateNextUrl before
 * calling execute, so a rejected URL keeps the task from running. execute loads the VPTask, fills
 * a temp attachment by copying a document, merging a docx or xlsx template with downloaded data,
 * or fetching content through CheyenneServerContent, and uploads it as a multipart request through
 * DocStore. The outcome is recorded only in the task's status, and downloaded docx templates are
 * reused through a per-servlet cache.
 */
package nl.teltemex.ventureplan2.servlets;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSON;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import nl.buildersenperformers.docmerge.DocMerge;
import nl.buildersenperformers.docmerge.DocMergeException;
import nl.buildersenperformers.docmerge.SheetMerge;
import nl.evlavel.cheyenne.daemon.utils.CheyenneServerContent;
import nl.evlavel.cheyenne.daemon.utils.DocStore;
import nl.evlavel.pdfconversie.ConvertWordToPdf;
import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.FileUtil;
import nl.knowledgeplaza.util.Log4jUtil;
import nl.teltemex.ventureplan2.VPTask;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.log4j.Logger;

/**
 *
 * Class for a generic servlet to execute a merge task
 *
 */

public class TaskServlet extends HttpServlet 
{
    private static final long serialVersionUID = 2L;
	public final static String SOURCECODE_VERSION = "$Revision: 1.3 $";
    private static Logger log4j = Log4jUtil.createLogger();
    /**
     * Maps a task's raw URL, %sid% placeholder included, to a downloaded template file, so later
     * docx merges for that URL skip the download, also across sessions; concurrent because one
     * servlet instance serves parallel requests. Nothing in this class removes entries.
     */
    private Map <String, File> iTemplateCache = null;
    
    public TaskServlet ()   
    {
    	iTemplateCache = new ConcurrentHashMap <String, File> ();
    }
    
    /**
     * Valideert de next_url op veiligheid
     * @param nextUrl De te valideren URL
     * @param request HTTP request voor context informatie
     * @return De gevalideerde URL, relatief aan de context
     * @throws ServletException bij ongeldige URL
     */
    private String validateNextUrl(String nextUrl, HttpServletRequest request) throws ServletException {
        if (nextUrl == null || nextUrl.trim().isEmpty()) {
            log4j.warn("Received empty or null next_url parameter");
            throw new ServletException("Missing next_url parameter");
        }
        
        if (log4j.isDebugEnabled()) {
            log4j.debug("Validating next_url: " + nextUrl);
        }
        
        // URL decode om potentieel gecodeerde characters te normaliseren; alleen voor de controles,
        // de container heeft de parameter al gedecodeerd
        String decodedUrl;
        try {
            // URLDecoder.decode throws IllegalArgumentException on a malformed escape such as a
            // lone %, which the catch reports as ServletException; decoding also turns + into a
            // space.
            decodedUrl = URLDecoder.decode(nextUrl, "UTF-8");
            if (log4j.isDebugEnabled()) {
                log4j.debug("Decoded URL: " + decodedUrl);
            }
        } catch (Exception e) {
            log4j.warn("Invalid URL encoding in next_url: " + nextUrl, e);
            throw new ServletException("Invalid URL encoding");
        }
        
        // Controleer op directory traversal pogingen in de gedecodeerde URL
        if (decodedUrl.contains("/../") || decodedUrl.contains("/./") ||
            decodedUrl.endsWith("/..") || decodedUrl.endsWith("/.") ||
            decodedUrl.startsWith("../") || decodedUrl.startsWith("./") ||
            decodedUrl.contains("..\\") || decodedUrl.contains(".\\")) {
            
            // Reached for values such as a/../b, ./x, docs/.. or a backslash form like ..\x;
            // because the decoded string is checked, an encoded %2e%2e/ is caught too.
            log4j.warn("Directory traversal attempt detected in next_url: " + decodedUrl);
            throw new ServletException("Invalid next_url: contains directory traversal");
        }
        
        // Controleer op absolute URLs of protocol schemes
        if (decodedUrl.toLowerCase().startsWith("http")) {
            log4j.warn("Absolute URL niet toegestaan in next_url: " + decodedUrl);
            throw new ServletException("Invalid next_url: absolute URLs are not allowed");
        }
        
        // Controleer dat URL binnen de huidige webcontext blijft
        String contextPath = request.getContextPath();
        
        // Als de URL een absoluut pad is (begint met '/')
        if (decodedUrl.startsWith("/")) {
            // De dispatcher leest een absoluut pad altijd binnen de huidige context; begint de URL
            // met contextPath + '/', dan gaat de contextPath eraf
            if (!contextPath.isEmpty() && nextUrl.startsWith(contextPath + "/")) {
                // Example: with context path /vp, /vp/report.xml becomes /report.xml; the test and
                // the cut use the undecoded value, and an empty context path leaves it unchanged.
                nextUrl = nextUrl.substring(contextPath.length());
            }
        }
        // Relatieve URLs (die niet met '/' beginnen) zijn ook altijd binnen de huidige context,
        // en we hebben al gecontroleerd op directory traversal
        
        // Controleer ook op toegang naar protected directories in webapp
        String lowerUrl = decodedUrl.toLowerCase();
        // WEB-INF and META-INF are refused in any letter case, after a slash or at the start of a
        // relative path.
        if (lowerUrl.contains("/web-inf/") || lowerUrl.startsWith("web-inf/") || 
            lowerUrl.contains("/meta-inf/") || lowerUrl.startsWith("meta-inf/")) {
            log4j.warn("Poging tot toegang tot beschermde webapp directory: " + decodedUrl);
            throw new ServletException("Invalid next_url: access to protected directories not allowed");
        }
        
        if (log4j.isDebugEnabled()) {
            log4j.debug("Validated URL successfully. Final path: " + nextUrl);
        }
        
        // Returns the value as received, not the decoded copy, shortened only when it began with
        // the context path.
        return nextUrl;
    }
    
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  
    {
        int lTaskId = 0;
        String lUrl = null;
        if (request.getParameter("task_id") != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric task_id, ending the
            // request before validation or any task work.
            lTaskId = Integer.parseInt(request.getParameter("task_id"));
            lUrl = request.getParameter("next_url");
            
            // Valideer de URL
            lUrl = validateNextUrl(lUrl, request);
            
            // execute returns nothing; its outcome is visible only in the task status.
            execute(lTaskId, request, request.getSession().getId());
            // Set before the include because an included resource cannot change the response
            // headers.
            response.setContentType("text/xml");
            
            // Gebruik de gevalideerde en opgeschoonde URL
            request.getRequestDispatcher(lUrl).include (request, response);
        }
        else {
            throw new ServletException("No task_id set");
        }
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  
    {
        doGet(request, response);
    }
    
    public void execute (int pTaskId, HttpServletRequest request, String sessionId)
    {
        // An unknown task id makes execute return with no status set and nothing uploaded; doGet
        // still includes the next page.
        VPTask lTask = VPTask.getTask (pTaskId);
        
        if (lTask == null) return;
        
        String sid = null;
        File lAttachment = null;
        boolean lOk = true;
        try {
            String lAttachmentName = lTask.getFilename ();
            // The temp attachment uses the task filename as prefix; if it cannot be created, lOk
            // turns false and every later branch is skipped.
            lAttachment = File.createTempFile (lAttachmentName, ".tmp", null);
            lAttachment.deleteOnExit ();
        }
        catch (IOException e) {
            log4j.error ("error creating temp file", e);
            lOk = false;
            lTask.setStatus (8);
        }
        
        // A docmerge task for a .docx or .xlsx name without data URL, or for any other name, is
        // switched to doccopy on the task object; a docmerge task that remains therefore has a
        // data URL and a .docx or .xlsx name.
        boolean lMergableFile = lTask.getFilename().endsWith (".docx") || lTask.getFilename().endsWith (".xlsx");
        if (lTask.getTask_type ().equals ("docmerge") && lOk) {
            if (lMergableFile && lTask.getDataUrl () == null) {
                log4j.debug ("File " + lTask.getFilename() + " has no data url, do doccopy instead");
                lTask.setTask_type ("doccopy");
            }
            else if (!lMergableFile) {
                log4j.debug ("File " + lTask.getFilename() + " is no docx file, do doccopy instead");
                lTask.setTask_type ("doccopy");
            }
        }
        
        if (lTask.getTask_type ().equals ("doccopy") && lOk) {
            try {
                String lDocstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE");
                sid = sessionId;
                // Every %sid% in the task URL becomes the caller's session ID before it is
                // appended to DOCSTORE_BASE.
                String lUrl = lDocstoreBase + lTask.getUrl ().replace ("%sid%", sid);
                if (log4j.isDebugEnabled ())
                    log4j.debug ("Do doccopy for url " + lUrl);
                FileUtil.copyURLToFile (new URL(lUrl), lAttachment);
                lOk = true;
            }
            catch (IOException e) {
                log4j.error ("error copying file", e);
                lOk = false;
                lTask.setStatus (8);
            }
        }
        else if (lTask.getTask_type ().equals ("docmerge") && lOk) {
            // The data URL field must parse to a JSON object; anything else, such as an array,
            // sets status 8 and skips the merge.
            JSON lJSON = JSONSerializer.toJSON (lTask.getDataUrl ());
            JSONObject lDataUrls = null;
            if (lJSON instanceof JSONObject) {
                lDataUrls = (JSONObject) lJSON;
            }
            else {
                lOk = false;
                lTask.setStatus (8);
            }
            if (lTask.getFilename().endsWith (".docx") && lOk) {
                try {
                    String lAttachmentName = lTask.getFilename ();
                    String lDocstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE");
                    String lLocalBase = ConfigurationProperties.get().get ("LOCAL_BASE");
                    sid = sessionId;
                    String lUrl = lDocstoreBase + lTask.getUrl ().replace ("%sid%", sid);
                    String lDataUrl = lLocalBase + lDataUrls.getString ("Word").replace ("%sid%", sid);
                    if (log4j.isDebugEnabled ()) {
                        log4j.debug ("Do docmerge for url " + lUrl);
                        log4j.debug ("--data url " + lDataUrl);
                    }
                    // A new temp file is made on each call; on a cache hit it is deleted at once
                    // and the cached file is used instead.
                    File lTemplateDoc=File.createTempFile (lAttachmentName, ".doctmp", null);
                    
                    // Template per url maar een keer ophalen
                    if (iTemplateCache.containsKey (lTask.getUrl ())) {
                        log4j.debug("-- get from cache!!!");
                        lTemplateDoc.delete ();
                        lTemplateDoc=iTemplateCache.get (lTask.getUrl ());
                    } else {
                        FileUtil.copyURLToFile (new URL (lUrl), lTemplateDoc);
                        // Stored under the unsubstituted task URL, so the first session that
                        // fetches a template supplies it to later sessions.
                        iTemplateCache.put (lTask.getUrl (), lTemplateDoc);
                    }
                    File lXmlDoc = File.createTempFile (lAttachmentName, ".xmltmp", null);
                    
                    // Only removed at JVM exit, not after the merge, since a cached template must
                    // stay available for later calls.
                    lTemplateDoc.deleteOnExit ();
                    if (log4j.isDebugEnabled ()) {
                        log4j.debug ("Temp docx file: " + lTemplateDoc.getAbsolutePath ());
                        log4j.debug ("Temp xml file: " + lXmlDoc.getAbsolutePath ());
                    }
                    
                    FileUtil.copyURLToFile (new URL (lDataUrl), lXmlDoc);
                    
                    DocMerge lMerger = new DocMerge ();
                    // Writes the merged document into the attachment temp file; the XML data file
                    // is removed afterwards.
                    lMerger.merge (lTemplateDoc, lXmlDoc, lAttachment.getAbsolutePath ());
                    lXmlDoc.delete ();
                    
                    
                    
                    // With RenderAs pdf the merged docx is converted into another temp file that
                    // replaces the attachment, and the task filename becomes the stripped name
                    // plus .pdf so the upload carries that name; conversion errors become
                    // IOException and reach the catch below.
                    if (lDataUrls.containsKey ("RenderAs") && lDataUrls.getString ("RenderAs").equals ("pdf")) {
                        String pdfName = FileUtil.stripExtention (lAttachmentName) + ".pdf";
                        File lpdfDoc = File.createTempFile (pdfName, ".pdftmp", null);
                        lpdfDoc.deleteOnExit ();
                        
                        FileInputStream lIn = new FileInputStream (lAttachment);
                        FileOutputStream lOut = new FileOutputStream (lpdfDoc);
                        
                        try {
                            ConvertWordToPdf.convert (lIn, lOut);
                        }
                        catch (Exception e) {
                            throw new IOException (e);
                        }
                        finally {
                            lOut.close ();
                            lIn.close ();
                        }
                        
                        lAttachment = lpdfDoc;
                        lTask.setFilename (pdfName);
                    }
                    
                    lOk = true;
                }
                catch (IOException | DocMergeException e) {
                    log4j.error ("error merging file", e);
                    lOk = false;
                    lTask.setStatus (8);
                }
            }
            else if (lOk) {
                try {
                    String lAttachmentName = lTask.getFilename ();
                    String lDocstoreBase = ConfigurationProperties.get().get("DOCSTORE_BASE");
                    String lLocalBase = ConfigurationProperties.get().get ("LOCAL_BASE");
                    sid = sessionId;
                    String lUrl = lDocstoreBase + lTask.getUrl ().replace ("%sid%", sid);
                    if (log4j.isDebugEnabled ())
                        log4j.debug ("Do docmerge for url " + lUrl);
                    // The Excel key must hold an object mapping sheet names to data URLs; each URL
                    // is fetched into its own temp CSV file. Example: a key Sales with URL
                    // /data?sid=%sid% yields one map entry Sales pointing at the fetched file.
                    JSONObject lSheets = lDataUrls.getJSONObject ("Excel");
                    HashedMap<String, File> map = new HashedMap<String, File> ();
                    for (int i = 0; i < lSheets.names ().size(); i++) {
                        String lKey = lSheets.names ().getString (i);
                        String lDataUrl = lLocalBase + lSheets.getString (lKey).replace ("%sid%", sid);
                        if (log4j.isDebugEnabled ())
                            log4j.debug ("---data url for sheet " + lKey + " :" + lDataUrl);
                        File lCsvDoc = File.createTempFile (lAttachmentName, ".csvtmp", null);
                        FileUtil.copyURLToFile (new URL (lDataUrl), lCsvDoc);
                        map.put (lKey, lCsvDoc);
                    }
                    
                    
                    File lTemplateDoc=File.createTempFile (lAttachmentName, ".doctmp", null);
                    
                    if (log4j.isDebugEnabled ()) {
                        log4j.debug ("Temp docx file: " + lTemplateDoc.getAbsolutePath ());
                        for (Map.Entry<String, File> lTmp : map.entrySet ()) {
                            log4j.debug ("Temp sheet " + lTmp.getKey () + " file: " + lTmp.getValue().getAbsolutePath ());
                        }
                    }
                    FileUtil.copyURLToFile (new URL (lUrl), lTemplateDoc);
                    
                    
                    SheetMerge lMerger = new SheetMerge ();
                    // SheetMerge fills the template from the per-sheet files into the attachment;
                    // this template is not cached, so it and the CSV files are deleted afterwards.
                    lMerger.merge (lTemplateDoc, map, lAttachment);
                    lTemplateDoc.delete ();
                    for (File lCsvDoc : map.values ()) {
                        lCsvDoc.delete ();
                    }
                    
                    
                    lOk = true;
                }
                catch (IOException | DocMergeException e) {
                    log4j.error ("error merging file", e);
                    lOk = false;
                    lTask.setStatus (8);
                }
            }
        }
        else if (lOk) {
            // Any other task type fetches its content into the attachment through
            // CheyenneServerContent, whose own session ID is then used for the upload.
            CheyenneServerContent lChyHtml = new CheyenneServerContent (request, lTask.getUrl (),"text/xml", lAttachment);
            sid = lChyHtml.iSessionID;
            lOk=lChyHtml.isOk ();
        }
        // The upload runs only when an attachment exists and every earlier step succeeded. Status
        // becomes 1 after storing, 8 if the upload fails, and 9 whenever the upload is skipped,
        // replacing an 8 set by an earlier failure.
        if (lAttachment!=null&&lOk)    
            try
            {	
        	DocStore lDocstore = new DocStore (sid);
                // The multipart body carries the task URL, session ID, document id and the file,
                // sent under the task filename, which ends in .pdf after PDF rendering.
                Part[] lParts =
                    {
                        new StringPart ("URL", lTask.getUrl ()),
                        new StringPart ("sid", sid),
                        new StringPart ("P_DOC_ID", Integer.toString (lTask.getDoc_id ())),
                        new FilePart (lAttachment.getName (), lTask.getFilename (), lAttachment)
                    };
                // The user name is URL-encoded into the docstore path; String.valueOf turns a null
                // name into the text null.
                lDocstore.Store (lAttachment, lAttachment.getName(), lParts, lTask.getDocstore_path()+"?cusername="+URLEncoder.encode (String.valueOf (lTask.getUserName ()), "UTF-8"));
                lTask.setStatus (1);
            }
            catch (IOException e)
            {
                log4j.error ("Error uploading generated document", e);
                lTask.setStatus (8);
            }
        else
                    lTask.setStatus (9);
    }
}
