// Stand-in for the help desk platform's V3 API framework: the dispatcher of /api/v3 calls.
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Serves /api/v3/{entity}[/{id}][/{sub-operation}] and the nested
 * /api/v3/{parent}/{id}/{field}[/{id}][/{sub-operation}] (the entity the parent's field refers
 * to; a collection the parent keeps in a mapping table is no such path, but a sub-operation): GET
 * lists or reads, POST adds, PUT updates, DELETE deletes; the parameter input_data
 * holds the input JSON. The entity's handler comes from conf/v3-entities.json (Entity); the call
 * runs as the signed-in user, with APIContext set, and its answer (or failure, status 400) is
 * written as JSON. A call with the header X-Requested-With: XMLHttpRequest comes from the web
 * client. invoke() runs a call for other classes.
 */
public class APIServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(APIServlet.class.getName());

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        serve(req, res, EntityOperation.GET);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        serve(req, res, EntityOperation.ADD);
    }

    protected void doPut(HttpServletRequest req, HttpServletResponse res) throws IOException {
        serve(req, res, EntityOperation.UPDATE);
    }

    protected void doDelete(HttpServletRequest req, HttpServletResponse res) throws IOException {
        serve(req, res, EntityOperation.DELETE);
    }

    private void serve(HttpServletRequest req, HttpServletResponse res, EntityOperation operation) throws IOException {
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        String[] path = (req.getPathInfo() == null) ? new String[0] : req.getPathInfo().replaceAll("^/+|/+$", "").split("/");
        Entity entity = (path.length == 0) ? null : Entity.getByName(path[0]);
        if (entity == null) {
            res.sendError(HttpServletResponse.SC_NOT_FOUND, "No such entity");
            return;
        }
        Entity parent = null;
        Long parentId = null;
        int from = 1;
        if (path.length > 2 && path[1].matches("\\d+") && entity.getField(path[2]) != null && entity.getField(path[2]).getRefEntity() != null
                && !(entity.getField(path[2]).isCollection() && entity.getField(path[2]).getTableName() != null)) {
            parent = entity;
            parentId = Long.valueOf(path[1]);
            entity = parent.getField(path[2]).getRefEntity();
            from = 3;
        }
        Long entityId = null;
        String subOperation = null;
        for (int i = from; i < path.length; i++) {
            if (entityId == null && subOperation == null && path[i].matches("\\d+")) {
                entityId = Long.valueOf(path[i]);
            } else {
                subOperation = path[i];
            }
        }
        APIRequest request;
        try {
            String input = req.getParameter("input_data");
            request = new APIRequest(entity, entityId, operation, subOperation, (input == null) ? null : new JSONObject(input), ServiceDeskUtil.getInstance().getUserId());
            request.requestPolicy.fromClient = "XMLHttpRequest".equals(req.getHeader("X-Requested-With"));
            if (parent != null) {
                request.navigationInfo = new NavigationInfo(parent, parentId);
                request.firstTokenInPath = parent.getPluralName();
                request.authInfo.referringField = parent.getField(path[2]);
            }
        } catch (Exception e) {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            res.getWriter().print(new EntityOrRelationshipResponse(new SDPAPIException(4000, "Invalid input_data: " + e.getMessage())).getResultJSON(operation));
            return;
        }
        invoke(request);
        if (request.er.getFinalStatus() != com.calvodex.sdpod.v3api.message.MessageType.SUCCESS) {
            res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
        res.getWriter().print(request.er.getResultJSON(operation));
    }

    /** Runs the call through its entity's handler; the answer is in request.er and request.result. */
    public static APIRequest invoke(APIRequest request) {
        APIRequest outer = APIContext.getAPIRequest();
        APIContext.setAPIRequest(request);
        try {
            request.result = ((DefaultEntityHandler) request.entity.getHandlerInstance()).handleOperation(request);
        } catch (SDPAPIException e) {
            LOGGER.log(Level.INFO, "V3 call refused: {0}", e.getMessage());
            request.result = new APIResult(new EntityOrRelationshipResponse(e));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "V3 call failed", e);
            request.result = new APIResult(new EntityOrRelationshipResponse(new SDPAPIException(4000, String.valueOf(e.getMessage()))));
        } finally {
            APIContext.setAPIRequest(outer);
        }
        request.er = request.result.er;
        return request;
    }
}
