/*
 * Stand-in for the content servlet of the Cheyenne platform server, the host of VP2's webapp (not
 * rebuilt here). It answers from a folder of files, one per cddid (e.g. vp2.report.xml for
 * cddid=vp2.report): every %NAME% in the file becomes the request parameter NAME; the content type
 * is the "contettype" parameter when given, else the one of the file's extension. It keeps a
 * servlet session, as the server does.
 */
package standin.cheyenne;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CheyenneServlet extends HttpServlet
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
        pRequest.getSession(true);
        String lCddid = pRequest.getParameter("cddid");
        File[] lFiles = iFolder.listFiles((pDir, pName) -> pName.startsWith(lCddid + "."));
        if (lCddid == null || lFiles == null || lFiles.length == 0) {
            pResponse.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown cddid " + lCddid);
            return;
        }
        String lContent = new String(Files.readAllBytes(lFiles[0].toPath()), StandardCharsets.UTF_8);
        for (Map.Entry<String, String[]> lParameter : pRequest.getParameterMap().entrySet()) {
            lContent = lContent.replace("%" + lParameter.getKey() + "%", lParameter.getValue()[0]);
        }
        String lType = pRequest.getParameter("contettype");
        if (lType == null) {
            lType = getServletContext().getMimeType(lFiles[0].getName());
            pResponse.setCharacterEncoding("UTF-8");
        }
        pResponse.setContentType(lType);
        pResponse.getWriter().write(lContent);
    }

    @Override
    protected void doPost(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
    {
        doGet(pRequest, pResponse);
    }
}
