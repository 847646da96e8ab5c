/*
 * Stand-in for the REST interface of the Clockwise service, an outside server that cannot be had
 * here; keeps its records in memory. POST /token takes a password grant as JSON and answers the
 * tokens, which expire after expires_in seconds (3600, or the system property
 * standin.clockwise.expires_in); with a bearer token, /customers and /projects take POST (create,
 * answers the record with a new "id"), PATCH /<id> (update), GET /<id> (read) and GET ?PAR=<id>
 * (the children of a record).
 * Errors answer JSON with "httpStatus", as Clockwise does.
 */
package standin.clockwise;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * service is synchronized, so only one request at a time updates the id counter and the in-memory
 * collections. A bearer token passes while its stored expiry, in epoch milliseconds, is still
 * ahead of the clock; an unknown token counts as expiry 0. A collection is created on the first
 * use of any path name. One counter numbers the records of all collections, so a first customer
 * gets id 1 and a project created next gets id 2. PATCH overwrites only the fields it sends.
 */
public class ClockwiseRestServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;
    private final ObjectMapper iMapper = new ObjectMapper();
    private final Map<String, Long> iTokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, Map<String, ObjectNode>> iCollections = new ConcurrentHashMap<String, Map<String, ObjectNode>>();
    private int iNextId = 1;

    @Override
    protected synchronized void service(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
    {
        pResponse.setContentType("application/json;charset=UTF-8");
        String[] lPath = String.valueOf(pRequest.getPathInfo()).substring(1).split("/");
        if (lPath[0].equals("token")) {
            token(pRequest, pResponse);
            return;
        }
        String lAuthorization = pRequest.getHeader("Authorization");
        if (lAuthorization == null || iTokens.getOrDefault(lAuthorization.replaceFirst("^Bearer ", ""), 0L) < System.currentTimeMillis()) {
            error(pResponse, HttpServletResponse.SC_UNAUTHORIZED, "Missing or invalid bearer token");
            return;
        }
        Map<String, ObjectNode> lRecords = iCollections.computeIfAbsent(lPath[0], pKey -> new LinkedHashMap<String, ObjectNode>());
        String lId = lPath.length > 1 ? lPath[1] : null;
        String lMethod = pRequest.getMethod();
        if (lMethod.equals("POST") && lId == null) {
            ObjectNode lRecord = (ObjectNode) iMapper.readTree(pRequest.getInputStream());
            lRecord.put("id", iNextId++);
            lRecords.put(lRecord.get("id").asText(), lRecord);
            iMapper.writeValue(pResponse.getOutputStream(), lRecord);
        } else if (lMethod.equals("GET") && lId == null) {
            ArrayNode lChildren = iMapper.createArrayNode();
            for (ObjectNode lRecord : lRecords.values()) {
                if (lRecord.path("PAR").asText().equals(pRequest.getParameter("PAR"))) {
                    lChildren.add(lRecord);
                }
            }
            iMapper.writeValue(pResponse.getOutputStream(), lChildren);
        } else if (lId == null || !lRecords.containsKey(lId)) {
            error(pResponse, HttpServletResponse.SC_NOT_FOUND, "No record " + lPath[0] + "/" + lId);
        } else if (lMethod.equals("GET")) {
            iMapper.writeValue(pResponse.getOutputStream(), lRecords.get(lId));
        } else if (lMethod.equals("PATCH")) {
            lRecords.get(lId).setAll((ObjectNode) iMapper.readTree(pRequest.getInputStream()));
            iMapper.writeValue(pResponse.getOutputStream(), lRecords.get(lId));
        } else {
            error(pResponse, HttpServletResponse.SC_METHOD_NOT_ALLOWED, lMethod + " not supported");
        }
    }

    private void token(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException
    {
        JsonNode lGrant = iMapper.readTree(pRequest.getInputStream());
        if (!lGrant.path("grant_type").asText().equals("password")
                || !lGrant.path("client_id").asText().equals(getInitParameter("client_id"))
                || !lGrant.path("username").asText().equals(getInitParameter("username"))
                || !lGrant.path("password").asText().equals(getInitParameter("password"))) {
            error(pResponse, HttpServletResponse.SC_UNAUTHORIZED, "Invalid credentials");
            return;
        }
        String lToken = UUID.randomUUID().toString();
        long lExpiresIn = Long.getLong("standin.clockwise.expires_in", 3600);
        iTokens.put(lToken, System.currentTimeMillis() + lExpiresIn * 1000);
        ObjectNode lReply = iMapper.createObjectNode();
        lReply.put("access_token", lToken);
        lReply.put("refresh_token", UUID.randomUUID().toString());
        lReply.put("expires_in", lExpiresIn);
        iMapper.writeValue(pResponse.getOutputStream(), lReply);
    }

    private void error(HttpServletResponse pResponse, int pStatus, String pMessage) throws IOException
    {
        pResponse.setStatus(pStatus);
        ObjectNode lReply = iMapper.createObjectNode();
        lReply.put("httpStatus", pStatus);
        lReply.put("message", pMessage);
        iMapper.writeValue(pResponse.getOutputStream(), lReply);
    }
}
