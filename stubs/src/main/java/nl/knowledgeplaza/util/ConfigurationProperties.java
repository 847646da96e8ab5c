/*
 * Stand-in for ConfigurationProperties of the knowledgeplaza util library, which is not available:
 * the configuration of one process, read from one properties file. The file is named by the system
 * property "ConfigurationProperties.file" (default "configuration.properties").
 */
package nl.knowledgeplaza.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigurationProperties
{
    private static ConfigurationProperties cInstance = null;
    private final Properties iProperties = new Properties();

    private ConfigurationProperties(String pFile)
    {
        try (InputStream lIn = new FileInputStream(pFile)) {
            iProperties.load(lIn);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read configuration " + pFile, e);
        }
    }

    public static synchronized ConfigurationProperties get()
    {
        if (cInstance == null) {
            cInstance = new ConfigurationProperties(System.getProperty("ConfigurationProperties.file", "configuration.properties"));
        }
        return cInstance;
    }

    /**
     * @return the value of the key, null when the file does not hold it
     */
    public String get(String pKey)
    {
        return iProperties.getProperty(pKey);
    }
}
