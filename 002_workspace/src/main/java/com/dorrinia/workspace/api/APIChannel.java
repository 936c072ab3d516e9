/*
 * Wraps one servlet request and response pair and writes JSON-RPC 2.0 replies to it. Each send
 * method builds an envelope from createResponseJSON, adds a result or an error member, and hands
 * it to sendResponse, which writes XML or JSON text depending on the Accept header. The channel
 * also reads session attributes without creating a session, and starts or completes the request's
 * asynchronous mode.
 */
package com.dorrinia.workspace.api;

import com.dorrinia.workspace.HttpUtils;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.app.ApplicationType;

import java.io.IOException;
import java.util.Iterator;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel for serving API requests that takes care of request/response handling.
 *
 */
public class APIChannel {

    private HttpServletRequest request;
    private HttpServletResponse response;

    public APIChannel(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public HttpSession getSession() {
        // Passing false means no session is created, so anonymous requests get null here and from
        // getAttribute.
        return request.getSession(false);
    }

    public boolean hasSession() {
        return getSession() != null;
    }

    public Object getAttribute(String name) {
        if (hasSession()) {
            return getSession().getAttribute(name);
        } else {
            return null;
        }
    }

    public ApplicationType getApplicationType() {
        // The session attribute must be an ApplicationType or absent; any other type throws
        // ClassCastException.
        return (ApplicationType) getAttribute("application");
    }

    /**
    * Create result skeleton according to JSON-RPC 2.0 API
    *
    * @return response object with jsonrpc version and request id
    */
    protected JSONObject createResponseJSON() throws JSONException {

        JSONObject jo = new JSONObject();

        jo.put("jsonrpc", "2.0");
        // The id comes from a request attribute set elsewhere; when it is absent the id is JSON
        // null, giving {"jsonrpc":"2.0","id":null}.
        Object id =request.getAttribute("JSONRequestId");

        if (id == null) {
            id = JSONObject.NULL;
        }

        jo.put("id", id);

        return jo;

    }

    public JSONObject buildResult(JSONObject res, JSONObject jo) throws JSONException {
        return res.put("result", jo);
    }

    protected JSONObject buildResult(JSONObject res, JSONArray ja) throws JSONException {
        return res.put("result", ja);
    }

    protected JSONObject buildError(JSONObject res, WorkspaceServerException ex) throws JSONException {
    return res.put("error", buildError(ex));
    }

    public JSONObject buildError(WorkspaceServerException ex) {
        return ex.toJSON();
    }

    public void sendError(WorkspaceServerException ex, boolean sendJSONContentType) throws JSONException, IOException {
    sendResponse(buildError(createResponseJSON(), ex), sendJSONContentType);
    }

    public void sendResult(JSONObject jo, boolean sendJSONContentType) throws JSONException, IOException {
    sendResponse( buildResult(createResponseJSON(), jo), sendJSONContentType);
    }

    public void sendResult(JSONArray jo, boolean sendJSONContentType) throws JSONException, IOException {
    sendResponse(buildResult(createResponseJSON(), jo), sendJSONContentType);
    }

    /**
     * Any result that is not a JSONObject is cast to JSONArray, so other types throw
     * ClassCastException.
     */
    public void sendResult(Object result, boolean sendJSONContentType) throws JSONException, IOException {
        if (result instanceof JSONObject) {
            sendResult((JSONObject) result, sendJSONContentType);
        } else {
            sendResult((JSONArray) result, sendJSONContentType);
        }
    }




    public void sendError(WorkspaceServerException ex) throws JSONException, IOException {
    sendError(ex, true); // use content-type header appropriate for JSON-RPC by default
    }

    public void sendResult(JSONObject jo) throws JSONException, IOException{
    sendResult(jo, true); // use content-type header appropriate for JSON-RPC by default
    }

    public void sendResult(JSONArray jo) throws JSONException, IOException{
    sendResult(jo, true); // use content-type header appropriate for JSON-RPC by default
    }


    public void sendResult(Object result) throws JSONException, IOException {
        sendResult(result, true);
    }

    private void sendResponse(Object result, boolean sendJSONContentType) throws IOException {
    // Encoding and cache headers are set before getWriter is called so that they apply to the
    // written body.
    response.setCharacterEncoding("utf-8");
    HttpUtils.sendCacheHeaders(response);

    String acceptHeader = request.getHeader("Accept");

    if ((acceptHeader != null) && (acceptHeader.matches("text/k-xml"))) {
        Document doc = DocumentHelper.createDocument();
        // The envelope becomes a root element named response: {"id":1,"result":{"a":2}} gives
        // response with child id holding 1 and child result holding a with 2.
        jsonToXml("response", result, doc); // JSON to Document
        response.setContentType("text/xml");
        doc.write(response.getWriter());
    } else {
        response.setContentType(sendJSONContentType ? "application/json-rpc" : "text/html"); // JSON-RPC content type or plain HTML
        response.getWriter().print(result.toString());
    }
    }

    private void jsonToXml(String name, Object value, Branch parent) {
    // A JSONException stops conversion at this level without reporting it, and elements already
    // added stay in the document.
    try {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Element el = parent.addElement(name);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                jsonToXml(key, json.get(key), el);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Array items become siblings under the parent, each named after the array's key, so
            // "tags":["x","y"] gives two tags elements and an empty array adds nothing.
            for (int i = 0; i < array.length(); i++) {
                jsonToXml(name, array.get(i), parent);
            }
        } else {
            // Scalars, including JSONObject.NULL, which prints as null, become a single text
            // element.
            parent.addElement(name).addText(value.toString());
        }
    } catch (JSONException ex) {
        // conversion errors are ignored, the element is skipped
    }
    }

    public boolean isDesktopClient() {
        return HttpUtils.isDesktopClient(request);
    }

    public AsyncContext startAsync() {
        // Passes -1, which by the rule on startAsync(long) means no timeout.
        return startAsync(-1);
    }

    /**
    * Puts this request into the asynchronous mode
    * @param timeout timeout for server wait, zero or less means no timeout
    * @return async context of this request
    */
    public AsyncContext startAsync(long timeout) {

    AsyncContext context;
    // start async, if not started yet
    if (!request.isAsyncStarted()) {
        // The timeout is set only when async mode starts here; a later call returns the existing
        // context and leaves its timeout unchanged.
        context = request.startAsync(request, response);
        context.setTimeout(timeout);

    } else {
        context = request.getAsyncContext();
    }

    return context;
    }

    public void finishAsync() {

    // Completion is skipped when async mode was never started, so this can follow a synchronous
    // send.
    if (request.isAsyncStarted()) {
        request.getAsyncContext().complete();
    }



    }
}
