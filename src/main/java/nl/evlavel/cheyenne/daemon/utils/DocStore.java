package nl.evlavel.cheyenne.daemon.utils;

import java.io.File;
import java.io.IOException;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.log4j.Logger;

/**
 * Stores generated documents in the docstore of the Cheyenne server, within a Cheyenne session.
 */
public class DocStore {
    public static final String SOURCECODE_VERSION = "$Revision: 1.0 $";
    private static Logger log4j = Log4jUtil.createLogger();
    private String iSessionID;

    /**
     * @param sid Cheyenne session the upload belongs to, may be null
     */
    public DocStore(String sid) {
        iSessionID = sid;
    }

    /**
     * POSTs the parts as multipart/form-data to DOCSTORE_BASE + pPath.
     * @param pFile the generated file, which one of the parts carries
     * @param pName name of the generated file
     * @param pParts the form fields and file parts
     * @param pPath docstore path, relative to DOCSTORE_BASE
     * @throws IOException when the docstore cannot be reached or answers other than 2xx
     */
    public void Store(File pFile, String pName, Part[] pParts, String pPath) throws IOException {
        String lUrl = ConfigurationProperties.get().get("DOCSTORE_BASE") + pPath;
        if (log4j.isDebugEnabled()) {
            log4j.debug("Storing " + pName + " (" + pFile.getAbsolutePath() + ") at " + lUrl);
        }
        PostMethod lPost = new PostMethod(lUrl);
        if (iSessionID != null) {
            lPost.setRequestHeader("Cookie", "JSESSIONID=" + iSessionID);
        }
        lPost.setRequestEntity(new MultipartRequestEntity(pParts, lPost.getParams()));
        try {
            int lStatus = new HttpClient().executeMethod(lPost);
            if (lStatus < 200 || lStatus > 299) {
                throw new IOException("Docstore answered " + lStatus + " for " + pName);
            }
        } finally {
            lPost.releaseConnection();
        }
    }
}
