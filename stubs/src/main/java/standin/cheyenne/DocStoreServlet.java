/*
 * Stand-in for the docstore of the Cheyenne platform server, the host of VP2's webapp (not rebuilt
 * here), kept in a folder: GET /docstore/<path> serves the file at that path; a multipart POST to
 * /docstore/<path> stores each file part as <path>/<its file name>.
 */
package standin.cheyenne;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

public class DocStoreServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private File iFolder;

    @Override
    public void init()
    {
        iFolder = new File(getInitParameter("folder"));
    }

    @Override
    protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
    {
        File lFile = new File(iFolder, String.valueOf(pRequest.getPathInfo()));
        if (!lFile.isFile()) {
            pResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String lType = getServletContext().getMimeType(lFile.getName());
        pResponse.setContentType(lType == null ? "application/octet-stream" : lType);
        Files.copy(lFile.toPath(), pResponse.getOutputStream());
    }

    @Override
    protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException, ServletException
    {
        File lFolder = new File(iFolder, String.valueOf(pRequest.getPathInfo()));
        for (Part lPart : pRequest.getParts()) {
            if (lPart.getSubmittedFileName() != null) {
                Files.createDirectories(lFolder.toPath());
                try (InputStream lIn = lPart.getInputStream()) {
                    Files.copy(lIn, new File(lFolder, lPart.getSubmittedFileName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        pResponse.setContentType("text/plain");
        pResponse.getWriter().write("stored");
    }
}
