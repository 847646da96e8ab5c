/*
 * Stand-in for IOUtil of the knowledgeplaza util library, which is not available.
 */
package nl.knowledgeplaza.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOUtil
{
    /**
     * Reads the stream to its end as UTF-8 text.
     */
    public static String toString(InputStream pIn) throws IOException
    {
        return new String(pIn.readAllBytes(), StandardCharsets.UTF_8);
    }

    public static void close(InputStream pIn)
    {
        try {
            pIn.close();
        } catch (IOException e) {
            // nothing left to do
        }
    }
}
