/*
 * Stand-in for Log4jUtil of the knowledgeplaza util library, which is not available: hands out the
 * log4j (reload4j) logger of the calling class.
 */
package nl.knowledgeplaza.util;

import org.apache.log4j.Logger;

public class Log4jUtil
{
    public static Logger createLogger()
    {
        return Logger.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
