/*
 * Stand-in for FileUtil of the knowledgeplaza util library, which is not available.
 */
package nl.knowledgeplaza.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
    /**
     * Writes what the URL serves to the file; an HTTP error status throws.
     */
    public static void copyURLToFile(URL pUrl, File pFile) throws IOException
    {
        try (InputStream lIn = pUrl.openStream()) {
            Files.copy(lIn, pFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * @return the name without its last extension: "offerte.docx" gives "offerte"
     */
    public static String stripExtention(String pName)
    {
        int lDot = pName.lastIndexOf('.');
        return lDot < 0 ? pName : pName.substring(0, lDot);
    }
}
