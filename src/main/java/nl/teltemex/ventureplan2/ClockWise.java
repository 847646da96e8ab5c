/*
 * Turns a single change record into a create or update call on the Clockwise REST API. Each method
 * asks CheyenneServerContent for the item's data as JSON, parses it, and sends its "body" field
 * through the ClockWiseREST instance built by the constructor. Any answer that holds an
 * "httpStatus" key is treated as an error. A create stores the id returned by Clockwise on the
 * change, and an update whose change has no such id yet (0) falls back to the matching create.
 * Failures are logged and rethrown so that ChangeHandler can mark the change.
 */
package nl.teltemex.ventureplan2;

import com.fasterxml.jackson.databind.JsonNode;

import nl.evlavel.cheyenne.daemon.utils.CheyenneServerContent;
import nl.knowledgeplaza.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Class to handle ClockWise relations.
 */
public class ClockWise
  {
  private static final long serialVersionUID = 1L;

  public static final String SOURCECODE_VERSION = "$Revision: 1.2 $";

  private static Logger log4j = Log4jUtil.createLogger ();
  
  public ClockWise()
    {
    try
      {
      // If this throws, iCWRest stays null, and later calls on it fail inside their own try
      // blocks, where they are logged and rethrown.
      iCWRest = new ClockWiseREST();
      }
    catch (ClockWiseException e)
      {
      log4j.error("Can not initiate Clockwise REST", e);
      }
    }
  
  /**
   * Instance field initializers run before the constructor body even though this line comes after
   * it, so this null never overwrites the instance created above.
   */
  private ClockWiseREST iCWRest = null;
  
  public String getCWSessionID()
    {
    return iCWSessionID;
    }

  public void setCWSessionID(String pCWSessionID)
    {
    iCWSessionID = pCWSessionID;
    }

  /**
   * @parameter: pChange containing new project
   * @throws Exception 
   */
  public void createProject(vp_change pChange) throws Exception
    {
    log4j.info("createProject called, proj_id: "+pChange.getItemId());

    // get data
    CheyenneServerContent lContent = new CheyenneServerContent("cddid=clockwise.project_data&P_ID=" + pChange.getItemId() + "&cmode=json&contettype=application/json;charset=UTF-8", "application/json;charset=UTF-8");

    JsonNode lParams = null;
    if (lContent.getContent () != null)
      {
      try
        {
        lParams = iCWRest.parseString(lContent.getContent());
        // Only the "body" field of the fetched JSON is sent to Clockwise.
        JsonNode lResult = iCWRest.createProject(lParams.get("body"));
        if (isError(lResult))
          {
          // The whole error JSON becomes the exception message, which ChangeHandler passes to
          // markAsError.
          throw new ClockWiseException(lResult.toString()); 
          }
        
        // get the newly created id
        int lNewId = lResult.get("id").asInt();
        
        // store the id 
        pChange.setClockwiseID(lNewId);
        }
      catch (Exception e)
        {
        log4j.error("Could not create project", e);
        // The original exception is rethrown unchanged, so the caller's catch gets its message.
        throw e;
        }
      }
    log4j.info("createProject returns");
    }
  
  /**
   * @parameter: pChange containing new or updated project
   * @throws Exception 
   */
  public void updateProject(vp_change pChange) throws Exception
    {
    log4j.info("updateProject called, proj_id: "+pChange.getItemId());

    // An id of 0 means the item has never been created in Clockwise, so createProject posts it and
    // stores the new id instead.
    if (pChange.getClockwiseID() == 0)
      {
      // no clockwise id so do create
      createProject(pChange);
      return;
      }

    // get data
    CheyenneServerContent lContent = new CheyenneServerContent("cddid=clockwise.project_data&P_ID=" + pChange.getItemId() + "&cmode=json&contettype=application/json;charset=UTF-8", "application/json;charset=UTF-8");

    JsonNode lParams = null;
    if (lContent.getContent () != null)
      {
      try
        {
        lParams = iCWRest.parseString(lContent.getContent());
        // The stored Clockwise id selects the resource to patch. No id is stored on update.
        JsonNode lResult = iCWRest.updateProject(String.valueOf(pChange.getClockwiseID()), lParams.get("body"));
        if (isError(lResult))
          {
          throw new ClockWiseException(lResult.toString()); 
          }
        }
      catch (Exception e)
        {
        log4j.error("Could not update project", e);
        throw e;
        }
      }
    log4j.info("updateProject returns");
    }

  /**
   * @parameter: pChange containing new organization
   * @throws Exception 
   */
  public void createOrganisation(vp_change pChange) throws Exception
    {
    log4j.info("createOrganisation called, org_id: "+pChange.getItemId());

    // get data
    CheyenneServerContent lContent = new CheyenneServerContent("cddid=clockwise.organisation_data&P_ID=" + pChange.getItemId() + "&cmode=json&contettype=application/json;charset=UTF-8", "application/json;charset=UTF-8");

    JsonNode lParams = null;
    if (lContent.getContent () != null)
      {
      try
        {
        lParams = iCWRest.parseString(lContent.getContent());
        // Organisations are posted through createKlant to the customer endpoint.
        JsonNode lResult = iCWRest.createKlant(lParams.get("body"));
        
        if (log4j.isDebugEnabled()) { log4j.debug("Create klant result: "+lResult); }
        
        if (isError(lResult))
          {
          throw new ClockWiseException(lResult.toString()); 
          }
        
        // get the newly created id
        int lNewId = lResult.get("id").asInt();
        
        // store the id 
        pChange.setClockwiseID(lNewId);
        }
      catch (Exception e)
        {
        log4j.error("Could not create organisation", e);
        throw e;
        }
      }
    else
      {
      // Unlike the project methods, this one logs a null content together with the content status,
      // and it still returns normally.
      log4j.error("get strange content"+lContent.getStatus());
      }
    
    log4j.info("createOrganisation returns");

    }
  
  /**
   * @parameter: pChange containing new or updated organization
   * @throws Exception 
   */
  public void updateOrganisation(vp_change pChange) throws Exception
    {
    log4j.info("updateOrganisation called, org_id: "+pChange.getItemId());

    if (log4j.isDebugEnabled()) { log4j.debug("--Clockwise id: "+pChange.getClockwiseID()); }

    // An id of 0 sends the organisation to createOrganisation, which posts it and stores the id
    // Clockwise returns.
    if (pChange.getClockwiseID() == 0)
      {
        // no clockwise id so do create
      createOrganisation(pChange);
      return;
      }

    // get data
    CheyenneServerContent lContent = new CheyenneServerContent("cddid=clockwise.organisation_data&P_ID=" + pChange.getItemId() + "&cmode=json&contettype=application/json;charset=UTF-8", "application/json;charset=UTF-8");

    JsonNode lParams = null;
    if (lContent.getContent () != null)
      {
      try
        {
        lParams = iCWRest.parseString(lContent.getContent());
        // Patches the customer resource named by the stored Clockwise id, sending the fetched
        // "body" field.
        JsonNode lResult = iCWRest.updateKlant(String.valueOf(pChange.getClockwiseID()), lParams.get("body"));
        if (isError(lResult))
          {
          throw new ClockWiseException(lResult.toString()); 
          }
        }
      catch (Exception e)
        {
        log4j.error("Could not update organisation", e);
        throw e;
        }
      }
    log4j.info("updateOrganisation returns");
    }

  private boolean isError(JsonNode pNode)
    {
    // Any answer with an "httpStatus" key counts as an error, for example {"httpStatus":400,...}.
    // Otherwise the create methods read "id" from the answer.
    return pNode.has("httpStatus");
    }
  
  private String iCWSessionID = null;

 
  }
