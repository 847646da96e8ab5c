package nl.evlavel.cheyenne.daemon.utils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * HTTP Communication with Cheyenne Server
 * Uses HttpClient from o.a.c.httpclient; for internal jobs cookies are kept in a shared client,
 * a call within a servlet request has a client of its own
 */
public class CheyenneServerContent {
	private static final long serialVersionUID = 1L;
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";
    private static Logger log4j = Log4jUtil.createLogger();
    /**
     * The client is static and created on first use, so all instances share one HttpState. A
     * cookie set by one call is sent again on every later call.
     */
    private static HttpClient client;
    public String iSessionID;
    private String iContent;
    private String iStatus;
    private boolean iOk;
    /**
     * constructor for HTTP GET for internal jobs
     * @param pRequest request params as single string
     * @param pExpectedContentType type (non header string)
     */
	public CheyenneServerContent(String pRequest, String pExpectedContentType) {
        this(pRequest, pExpectedContentType, false, false, null);
    }

    /**
     * constructor for HTTP GET for internal jobs, reading text such as the HTML of a mail
     * @param pRequest request params as single string
     * @param pExpectedContentType type (non header string)
     * @param pAsText the body is read as text in the charset of the response
     */
    public CheyenneServerContent(String pRequest, String pExpectedContentType, boolean pAsText) {
        this(pRequest, pExpectedContentType, pAsText, false, null);
    }

    /**
     * constructor for HTTP GET for internal jobs, writing the response to a file
     * @param pRequest request params as single string
     * @param pExpectedContentType type (non header string)
     * @param dest file the response body is written to; without one the result is not ok
     */
    public CheyenneServerContent(String pRequest, String pExpectedContentType, File dest) {
        this(pRequest, pExpectedContentType, false, true, dest);
    }

    private CheyenneServerContent(String pRequest, String pExpectedContentType, boolean pAsText, boolean pToFile, File dest) {
        String lHost = ConfigurationProperties.get().get("Cheyenne.host");
        String lPort = ConfigurationProperties.get().get("Cheyenne.port"); 
        String lContext = ConfigurationProperties.get().get("Cheyenne.context");
        String lUser = ConfigurationProperties.get().get("Cheyenne.username");
        String lPassword = ConfigurationProperties.get().get("Cheyenne.password");
        
        String lResponse = "";
        String lRequest = "http://" + lHost + ":" + lPort + "/" + lContext + "/cheyenne?" + pRequest;
        // Credentials are added only when both are configured. They follow pRequest after "&".
        if (lUser!=null && lPassword!=null) {
            lRequest += "&_username="+lUser+"&_passwd="+lPassword;
        }
        
        GetMethod get = new GetMethod(lRequest);

        if(client == null) {
            client = new HttpClient();
        }
        
        try {
            client.executeMethod(get); // client.executeMethod(), cookies are transparently forwarded to the session
            String lContentType = String.valueOf(get.getResponseHeader("Content-Type"));
            // Read after the call, so a JSESSIONID cookie from this response or an earlier one
            // replaces iSessionID.
            setSessionID(client);
            // This is a substring test on the whole header text, so parameters such as a charset
            // after the type still match.
            if (lContentType.indexOf(pExpectedContentType)==-1) {
                lResponse = null;
                setOk(false);
                setStatus("Invalid Content");
            }
            else if (pToFile) {
                if (dest == null) {
                    lResponse = null;
                    setOk(false);
                    setStatus("No file to write to");
                }
                else {
                    try (FileOutputStream file_out = new FileOutputStream(dest)) {
                        InputStream in = get.getResponseBodyAsStream();
                        in.transferTo(file_out);
                        in.close();
                    }
                    setOk(true);
                }
            }
            else if (pAsText) {
                lResponse = get.getResponseBodyAsString();
                setOk(true);
            }
            else {
                // Each byte becomes one char of the same value (0 to 255). No charset decoding
                // takes place.
                byte[] b = new byte[1024];
                InputStream in = get.getResponseBodyAsStream();

                int len;
                while( (len=in.read(b))!=-1) {
                    for (int i=0;i<len;i++) {
                        lResponse += (char)(b[i] & 0xFF);
                    }
                }
                in.close();
                setOk(true);
            }
        } catch (HttpException e) {
            log4j.error(e);
            setOk(false);
            setStatus(e.getMessage());
        } catch (IOException e) {
            log4j.error(e);
            setOk(false);
            setStatus(e.getMessage());
        } finally {
            get.releaseConnection();
        }
        // Content is null on a type mismatch and the body on success. After an exception it holds
        // whatever was read before it, possibly "".
        setContent(lResponse);
    }

    
    /**
     * constructor for HTTP GET within the session of the given request, writing the response to a file
     * @param request current servlet request, supplies defaults and the session id
     * @param pRequest request params as single string
     * @param pExpectedContentType type (non header string)
     * @param dest file the response body is written to
     */
    public CheyenneServerContent (HttpServletRequest request, String pRequest, String pExpectedContentType, File dest) {
        String lHost = ConfigurationProperties.get().get("Cheyenne.host");
        if (lHost == null) {
            lHost = request.getLocalName();
        }
        String lPort = ConfigurationProperties.get().get("Cheyenne.port");
        if (lPort==null) {
            lPort = "" + request.getLocalPort();
        }
        String lContext = ConfigurationProperties.get().get("Cheyenne.context");
        if (lContext==null) {
        	lContext = request.getContextPath();
        }
        String lUser = ConfigurationProperties.get().get("Cheyenne.username");
        String lPassword = ConfigurationProperties.get().get("Cheyenne.password");

        String lResponse = "";

        // construct URL containing SessionID
        iSessionID = request.getSession().getId();
        // The context is joined without a separator, so it must start with "/", as
        // getContextPath() does.
        String lRequest = "http://" + lHost + ":" + lPort + lContext + "/cheyenne";
        if (iSessionID != null) {
            // The path parameter makes the server handle the call inside the caller's servlet
            // session.
            lRequest += ";jsessionid=" + iSessionID;
        }
        lRequest += "?" + pRequest; 
        
        // append configured credentials, if any
        if (lUser!=null && lPassword!=null) {
            lRequest += "&_username="+lUser+"&_passwd="+lPassword;
        }
        
        
        GetMethod get = new GetMethod(lRequest);
        // Een eigen client per aanroep: geen cookies van andere gebruikers, geen gedeelde verbinding
        HttpClient lClient = new HttpClient();

        try {
            lClient.executeMethod(get); // lClient.executeMethod(), cookies are transparently forwarded to the session
            String lContentType = String.valueOf(get.getResponseHeader("Content-Type"));
            setSessionID(lClient);

            if (log4j.isInfoEnabled()) {
                log4j.info("Got contenttype: "+lContentType);
            }
            if (lContentType.indexOf(pExpectedContentType)==-1) {
                lResponse = null;
                setOk(false);
                setStatus("Invalid Content");
                // On a mismatch the body is kept in iContent for inspection and no file is
                // written.
                iContent = get.getResponseBodyAsString();
                log4j.error("Invalid content, got type: "+lContentType+", expected: "+pExpectedContentType);
            }
            else {
                try (FileOutputStream file_out = new FileOutputStream(dest)) {
                    DataOutputStream data_out = new DataOutputStream(file_out);
                    byte[] b = new byte[1024];
                    InputStream in = get.getResponseBodyAsStream(); 
                    
                    int len;
                    while((len=in.read(b))!=-1) {
                        data_out.write(b,0,len);
                    }
                    in.close();
                }
                setOk(true);
            }
        } catch (FileNotFoundException e) {
            // Raised when dest cannot be opened for writing. The status is left unset in this
            // case.
            log4j.error(e);
            setOk(false);
            return;
        } catch (HttpException e) {
            log4j.error(e);
            setOk(false);
            setStatus(e.getMessage());
            return;
        } catch (IOException e) {
            log4j.error(e);
            setOk(false);
            setStatus(e.getMessage());
            return;
        } finally {
            get.releaseConnection();
        }

    }
    
    public String getContent() {
		return iContent;
	}

	public void setContent(String content) {
		this.iContent = content;
	}

	public String getStatus() {
		return iStatus;
	}

	public void setStatus(String status) {
		this.iStatus = status;
	}

	public boolean isOk() {
		return iOk;
	}

	public void setOk(boolean ok) {
		this.iOk = ok;
	}
	
	/**
	 * The last JSESSIONID cookie in the state of the given client wins. Without one, iSessionID
	 * keeps its value.
	 */
	public void setSessionID (HttpClient pClient) {
        if (pClient!=null) {
            HttpState state = pClient.getState(); 
            Cookie[] lCookies = state.getCookies();
            for (Cookie lCookie : lCookies) {
                if (lCookie.getName().equals("JSESSIONID")) {
                    iSessionID = lCookie.getValue();
                }            
            }
        }
	}
}
