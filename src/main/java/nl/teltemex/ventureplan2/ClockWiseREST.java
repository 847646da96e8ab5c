/*
 * Wraps the Clockwise REST API with one Apache HttpClient and one Jackson ObjectMapper. The
 * constructor reads the client id, login, and the token, customer and project endpoints from
 * configuration. The write calls first obtain a password-grant access token, which is cached with
 * its expiry time. doGet, doPost and doPatch then send that token as a bearer header whenever one
 * is held. Each request waits out an X-Rate-Limit-Reset header before its answer is parsed into a
 * JsonNode, and I/O or parse failures become ClockWiseException.
 */
package nl.teltemex.ventureplan2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import nl.knowledgeplaza.util.ConfigurationProperties;
import nl.knowledgeplaza.util.IOUtil;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * REST interface for Clockwise.
 */
public class ClockWiseREST
  {

  private static final long serialVersionUID = 1L;

  private static final String SOURCECODE_VERSION = "$Revision: 1.3 $";

  private static Logger log4j = Log4jUtil.createLogger ();

  /**
   * Created once in the constructor and shared by every request made through this instance.
   */
  private CloseableHttpClient iClient = null;

  /**
   * Set by getAccessToken, and reused until iExpiresAt, the moment (in ms) expires_in runs out.
   */
  private String iAccessToken = null;
  /**
   * The expires_in value from the last token answer, in seconds; iExpiresAt is computed from it.
   */
  private int iExpires = 0;
  private long iExpiresAt = 0;
  private String iRefreshToken = null;
  private String iTokenEndpoint = null;
  /**
   * These come from configuration. The project and customer endpoints are bases, to which a "/"
   * plus a Clockwise id, or a query, is appended.
   */
  private String iProjectEndPoint = null;
  private String iCustomerEndpoint = null;
  private ObjectMapper iMapper = null;

  /**
   * These credentials are what the write calls pass to getAccessToken.
   */
  private String iClientId = null;
  private String iUsername = null;
  private String iPassword = null;
  
  public ClockWiseREST() throws ClockWiseException
    {
    // creates client
    iClient = HttpClients.createDefault();
    // Parses every answer and builds the token request body.
    iMapper = new ObjectMapper();

    if (log4j.isDebugEnabled())
      {
      log4j.debug("Creating client for CLOCKWISE:");
      }

    iClientId = ConfigurationProperties.get ().get ("CLOCKWISE.client_id");
    if (log4j.isDebugEnabled())
      {
      log4j.debug("CLOCKWISE client id " + iClientId);
      }

    iUsername = ConfigurationProperties.get ().get ("CLOCKWISE.username");
    if (log4j.isDebugEnabled())
      {
      log4j.debug("CLOCKWISE user " + iUsername);
      }

    iPassword = ConfigurationProperties.get ().get ("CLOCKWISE.password");
    if (log4j.isDebugEnabled())
      {
      // Only the fact that the password was read is logged, never its value.
      log4j.debug("CLOCKWISE password read");
      }

    iTokenEndpoint = ConfigurationProperties.get().get("CLOCKWISE.token_endpoint");
    if (log4j.isDebugEnabled())
      {
      log4j.debug("CLOCKWISE token endpoint" +iTokenEndpoint);
      }

    iCustomerEndpoint = ConfigurationProperties.get().get("CLOCKWISE.customer_endpoint");
    if (log4j.isDebugEnabled())
      {
      log4j.debug("CLOCKWISE customer endpoint" +iCustomerEndpoint);
      }
    
    iProjectEndPoint = ConfigurationProperties.get().get("CLOCKWISE.project_endpoint");
    if (log4j.isDebugEnabled())
      {
      log4j.debug("CLOCKWISE project endpoint" +iProjectEndPoint);
      }
    }
  
  /**
   * Do an access request to clockwise 
   */
  public String getAccessToken(String pClientId, String pUsername, String pPassword) throws ClockWiseException
    {
    // A held token that has not expired ends the call at once. The arguments are then ignored.
    if (iAccessToken != null && System.currentTimeMillis() < iExpiresAt)
      {
      log4j.info("getAccessToken called, but have allready an access token.");
      return iAccessToken;
      }
    log4j.info("getAccessToken called");
    
    ObjectNode lData = iMapper.createObjectNode();
    // Password grant: the four fields are sent as a JSON body built with the shared mapper.
    lData.put("grant_type", "password");
    lData.put("username", pUsername);
    lData.put("password", pPassword);
    lData.put("client_id", pClientId);
    
    // iAccessToken is null here, so the token request goes out without an Authorization header.
    // doPost skips logging it because the body has a "password" key.
    iAccessToken = null;
    JsonNode lResp = doPost(iTokenEndpoint, lData);
    
    // An answer without access_token, such as an error, stores nothing.
    if (!lResp.hasNonNull("access_token"))
      {
      // The message includes the answer's httpStatus when the answer has one.
      throw new ClockWiseException("No access token received: " + lResp.path("httpStatus").asText());
      }
    iAccessToken = lResp.get("access_token").asText();
    // path() is used instead of get() so that an absent field does not throw: a missing
    // refresh_token becomes an empty text, and a missing expires_in becomes 0.
    iRefreshToken = lResp.path("refresh_token").asText();
    iExpires = lResp.path("expires_in").asInt();
    // Converts seconds to milliseconds in long arithmetic. For example, expires_in 3600 gives now
    // + 3,600,000 ms. A value of 0 makes the next call fetch a new token, because the cache check
    // needs now < iExpiresAt.
    iExpiresAt = System.currentTimeMillis() + iExpires * 1000L;
    
    if (log4j.isDebugEnabled())
      {
      log4j.debug("Access token received");
      log4j.debug("Refresh token received");
      log4j.debug("Expires in: "+iExpires);
      }
    
    log4j.info("getAccessToken returns");
    
    return iAccessToken;
    }

  public JsonNode getProject(String pClockwiseId)
    {
    // Returns null when the request fails, since the error is only logged here. No token is
    // fetched, so a bearer header is sent only if an earlier write call has already set one.
    log4j.info("getProject called, clockwise id: "+pClockwiseId);

    // return parsed JSON 
    JsonNode lResult = null ;
    try
      {
      lResult = doGet(iProjectEndPoint + "/" + pClockwiseId);
      }
    catch (Exception e)
      {
      log4j.error("Error getting project from Clockwise", e);
      }
    
    log4j.info("getProject returns");
    
    return lResult;
    }

  public JsonNode listProjectsByParent(String pClockwiseId)
    {
    // return parsed JSON 
    JsonNode lResult = null ;
    try
      {
      // Works like getProject, but selects projects through the PAR query parameter instead of a
      // resource path.
      lResult = doGet(iProjectEndPoint + "?PAR=" + pClockwiseId);
      }
    catch (Exception e)
      {
      log4j.error("Error getting project from Clockwise", e);
      }
    
    return lResult;
    }

   public JsonNode getKlant(String pClockwiseId)
    {
    // return parsed JSON 
    JsonNode lResult = null ;
    try
      {
      // Customer counterpart of getProject: it returns null on failure and sends no fresh token.
      lResult = doGet(iCustomerEndpoint + "/" + pClockwiseId);
      }
    catch (Exception e)
      {
      log4j.error("Error getting klant from Clockwise", e);
      }
    
    return lResult;
    }
   
   /**
    * The write calls fetch a token first, which does nothing while an unexpired one is held.
    */
   public JsonNode createKlant(JsonNode pParam) throws ClockWiseException
     {
     JsonNode lResult = null ;
     
     getAccessToken(iClientId, iUsername, iPassword);
     
     try
       {
       // Any answer, including a Clockwise error body, is returned parsed. Only I/O and parse
       // failures throw here, so callers check for httpStatus themselves.
       lResult = doPost(iCustomerEndpoint, pParam);
       }
     catch (ClockWiseException e)
       {
       log4j.error("Error creating klant in Clockwise", e);
       throw e;
       }
     
     return lResult;
     }
   
   public JsonNode createProject(JsonNode pParam) throws ClockWiseException
     {
     JsonNode lResult = null ;
     
     getAccessToken(iClientId, iUsername, iPassword);
     
     try
       {
       lResult = doPost(iProjectEndPoint, pParam);
       }
     catch (ClockWiseException e)
       {
       log4j.error("Error creating project in Clockwise", e);
       throw e;
       }
     
     return lResult;
     }
   
   public JsonNode updateKlant(String pClockwiseId, JsonNode pParam) throws ClockWiseException
     {
     JsonNode lResult = null ;
     
     getAccessToken(iClientId, iUsername, iPassword);
     
     try
       {
       // Sends a PATCH to the single resource path; for example, id 42 gives the base plus "/42".
       lResult = doPatch(iCustomerEndpoint + "/" + pClockwiseId, pParam);
       }
     catch (ClockWiseException e)
       {
       log4j.error("Error updating klant in Clockwise", e);
       throw e;
       }
     
     return lResult;
     }

   public JsonNode updateProject(String pClockwiseId, JsonNode pParam) throws ClockWiseException
     {
     JsonNode lResult = null ;
     
     getAccessToken(iClientId, iUsername, iPassword);
     
     try
       {
       lResult = doPatch(iProjectEndPoint + "/" + pClockwiseId, pParam);
       }
     catch (ClockWiseException e)
       {
       log4j.error("Error updating project in Clockwise", e);
       throw e;
       }
     
     return lResult;
     }

  
  /**
   * Do a get
   * 
   * @param url
   * @return
   * @throws ClockWiseException
   */
  public JsonNode doGet(String url) throws ClockWiseException
    {
    log4j.info("doGet called: url: "+url);
    
    HttpGet lGet = new HttpGet(url);
    
    if (iAccessToken != null)
      {
      lGet.addHeader("Authorization", "Bearer "+iAccessToken);
      }
    lGet.addHeader("Content-Type", "application/json;charset=utf-8");
    lGet.addHeader("Accept", "application/json");
    
    try
      {
      CloseableHttpResponse lGetResponse = iClient.execute(lGet);
      // The rate-limit wait happens before the body is read, so the method blocks for the whole
      // reset time even when the answer has already arrived.
      waitForRateLimit(lGetResponse);
      log4j.info("doGet returns");
      
      // The answer is parsed straight from the entity stream, and a body that is not JSON ends in
      // the JsonProcessingException branch.
      return iMapper.readTree(lGetResponse.getEntity().getContent());
      }
    catch (UnsupportedEncodingException e)
      {
      // Java rejects a catch placed after a catch for its superclass, so these IOException
      // subclasses stay above the IOException branch. Every branch wraps the exception the same
      // way.
      log4j.error("cannot exec GET",e);
      throw new ClockWiseException("cannot exec GET", e);
      }
    catch (JsonProcessingException e)
      {
      log4j.error("cannot parse JSON GET",e);
      throw new ClockWiseException("cannot exec GET", e);
      }
    catch (UnsupportedOperationException e)
      {
      log4j.error("cannot exec GET",e);
      throw new ClockWiseException("cannot exec GET", e);
      }
    catch (IOException e)
      {
      log4j.error("cannot exec GET",e);
      throw new ClockWiseException("cannot exec GET", e);
      }
    }
  
  /**
   * Wait for rate limit if applicable  
   */
  private void waitForRateLimit(CloseableHttpResponse pResponse)
    {
    // Check if Rate limit is given
    Header lRateLimitReset = pResponse.getFirstHeader("X-Rate-Limit-Reset");
    if (lRateLimitReset == null)
      {
      if (log4j.isDebugEnabled()) { log4j.debug("No rate limit in reponse header"); }
      return;
      }
    
    String lRateLimitResetStr = lRateLimitReset.getValue();
    long lRateLimitWait = 0;
    try
      {
      // The value is taken as a number of seconds: "2" sleeps 2000 ms, and "0" returns almost at
      // once.
      lRateLimitWait = Long.parseLong(lRateLimitResetStr);
      
      // wait the given number of seconds
      if (log4j.isDebugEnabled()) { log4j.debug("Going to sleep for "+lRateLimitWait+" seconds to reset rate limit"); }
      Thread.sleep(lRateLimitWait*1000);
      
      }
    catch (NumberFormatException ex)
      {
      // A value that is not a number is logged and ignored, so the caller goes on without waiting.
      log4j.warn("Invallid Rate Limit header received: X-Rate-Limit-Reset="+lRateLimitResetStr);
      return;
      }
    catch (InterruptedException e)
      {
      // An interrupt only ends the wait early, and the response is still used; the flag stays set.
      log4j.warn("Error going to sleep", e);
      Thread.currentThread().interrupt();
      }
    
    }

  /**
   * Do a get and returns string
   * 
   * @param url
   * @return
   * @throws ClockWiseException
   */
  public String doGetString(String url) throws ClockWiseException
    {
    log4j.info("doGet called: url: "+url);
    
    HttpGet lGet = new HttpGet(url);
    
    if (iAccessToken != null)
      {
      lGet.addHeader("Authorization", "Bearer "+iAccessToken);
      }
    lGet.addHeader("Content-Type", "application/json;charset=utf-8");
    lGet.addHeader("Accept", "application/json");
    
    InputStream lContent = null;
    try
      {
      CloseableHttpResponse lGetResponse = iClient.execute(lGet);
      log4j.info("doGet returns");
      
      // Here the stream is taken before the wait but read only after it. The finally block closes
      // the stream whether or not reading succeeds.
      lContent = lGetResponse.getEntity().getContent();
      waitForRateLimit(lGetResponse);
      
      return IOUtil.toString(lContent);
      }
    catch (UnsupportedEncodingException e)
      {
      log4j.error("cannot exec GET",e);
      throw new ClockWiseException("cannot exec GET", e);
      }
    catch (UnsupportedOperationException e)
      {
      log4j.error("cannot exec GET",e);
      throw new ClockWiseException("cannot exec GET", e);
      }
    catch (IOException e)
      {
      log4j.error("cannot exec GET",e);
      throw new ClockWiseException("cannot exec GET", e);
      }
    finally
      {
      if (lContent != null)
        {
        IOUtil.close(lContent);
        }
      }
    }


  /**
   * Do post to clockwise
   * 
   * @param url
   * @param params
   * @return
   * @throws ClockWiseException
   */
  private JsonNode doPost(String url, JsonNode params) throws ClockWiseException
    {
    log4j.info("doPost called: url: "+url);
    // token requests carry the password, so their params are not logged
    if (log4j.isDebugEnabled() && !params.has("password")) { log4j.debug("params: "+params.toString()); }

    HttpPost lPost = new HttpPost(url);
    
    if (iAccessToken != null)
      {
      lPost.addHeader("Authorization", "Bearer "+iAccessToken);
      }
    lPost.addHeader("Content-Type", "application/json;charset=utf-8");
    lPost.addHeader("Accept", "application/json");
    
    try
      {
      // The JSON text of params becomes the request body, encoded as UTF-8 and typed
      // application/json.
      StringEntity lReqEnt = new StringEntity(params.toString(), ContentType.create("application/json", "UTF-8"));
      lPost.setEntity(lReqEnt);
      CloseableHttpResponse lPostResponse = iClient.execute(lPost);
      log4j.info("doPost returns ");
      
      // Waits after the request has run but before the body is parsed, as doGet does.
      waitForRateLimit(lPostResponse);

      return iMapper.readTree(lPostResponse.getEntity().getContent());
      } 
    catch (UnsupportedEncodingException e)
      {
      log4j.error("cannot exec POST",e);
      throw new ClockWiseException("cannot exec POST", e);
      }
    catch (JsonProcessingException e)
      {
      log4j.error("cannot parse JSON ",e);
      throw new ClockWiseException("cannot parse JSON", e);
      }
    catch (UnsupportedOperationException e)
      {
      log4j.error("cannot exec POST",e);
      throw new ClockWiseException("cannot exec POST", e);
      }
    catch (IOException e)
      {
      log4j.error("cannot exec POST",e);
      throw new ClockWiseException("cannot exec POST", e);
      }
    }

  /**
   * Do patch to clockwise
   * 
   * @param url
   * @param params
   * @return
   * @throws ClockWiseException
   */
  private JsonNode doPatch(String url, JsonNode params) throws ClockWiseException
    {
    log4j.info("doPatch called: url: "+url);
    if (log4j.isDebugEnabled()) { log4j.debug("params: "+params.toString()); }

    HttpPatch lPatch = new HttpPatch(url);
    
    if (iAccessToken != null)
      {
      lPatch.addHeader("Authorization", "Bearer "+iAccessToken);
      }
    lPatch.addHeader("Content-Type", "application/json;charset=utf-8");
    lPatch.addHeader("Accept", "application/json");
    
    try
      {
      // Builds the same UTF-8 JSON entity as doPost, using a Charset object instead of a charset
      // name.
      StringEntity lReqEnt = new StringEntity(params.toString(), ContentType.create("application/json", Charset.forName("UTF-8")));
      lPatch.setEntity(lReqEnt);
      CloseableHttpResponse lPatchResponse = iClient.execute(lPatch);
      // The body is read into a string first so it can be logged at debug level and then parsed
      // from that same text.
      String lContent = IOUtil.toString(lPatchResponse.getEntity().getContent());
      if (log4j.isDebugEnabled()) { log4j.debug("response:\n"+lContent); }
      
      waitForRateLimit(lPatchResponse);
      log4j.info("doPatch returns ");
      
      return iMapper.readTree(lContent);
      } 
    catch (UnsupportedEncodingException e)
      {
      log4j.error("cannot exec PATCH",e);
      throw new ClockWiseException("cannot exec PATCH", e);
      }
    catch (JsonProcessingException e)
      {
      log4j.error("cannot parse JSON ",e);
      throw new ClockWiseException("cannot parse JSON", e);
      }
    catch (UnsupportedOperationException e)
      {
      log4j.error("cannot exec PATCH",e);
      throw new ClockWiseException("cannot exec PATCH", e);
      }
    catch (IOException e)
      {
      log4j.error("cannot exec PATCH",e);
      throw new ClockWiseException("cannot exec PATCH", e);
      }
    }

  /**
   * Package-private helper that ClockWise uses on the fetched content. It logs the whole text and
   * returns null when the text is not valid JSON, so callers must expect null.
   */
  JsonNode parseString(String pValue)
    {
    try
      {
      return iMapper.readTree(pValue);
      }
    catch (JsonProcessingException e)
      {
      log4j.error("Error parsing value: "+pValue);  
      }
    catch (IOException e)
      {
      log4j.error("Error parsing value: "+pValue);  
      }
    // Reached only after one of the catches; the failure has been logged and the result is null.
    return null;
    }

  /**
   * Stream variant with the same null-on-failure rule; its log line shows the stream object's
   * string form, not the stream's content.
   */
  JsonNode parseString(InputStream pValue)
    {
    try
      {
      return iMapper.readTree(pValue);
      }
    catch (JsonProcessingException e)
      {
      log4j.error("Error parsing value: "+pValue,e);  
      }
    catch (IOException e)
      {
      log4j.error("Error parsing value: "+pValue,e);  
      }
    return null;
    }

  }
