/*
 * Buffers JSON change objects per waiting request as {"changes": [...]} and writes each collected
 * object as that request's response. Within one context's array, a change whose id is already
 * present is dropped, so the first change for each id wins; changes without an id are always
 * appended.
 */
package com.dorrinia.workspace.watch;

import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.AsyncContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class JSONBuffer extends Buffer<JSONObject> {

    public JSONBuffer(Mapper mapper) {
        super(mapper);
    }

    protected void insertValue(Map<AsyncContext, Object> store, AsyncContext context, JSONObject value) {
        JSONObject object = (JSONObject) store.get(context);
        if (object == null) {
            Map map = new HashMap();

            map.put("changes", new JSONArray());
            object = new JSONObject(map);

            store.put(context, object);
        }

        try {
            JSONArray array = object.getJSONArray("changes");

            // With changes [{"id":5}], a new {"id":5} is skipped and {"id":6} is appended; a
            // non-numeric id makes getLong throw, and the value is left out.
            if (!contains(array, value)) {
                array.put(value);
            }
        } catch (JSONException e) {
        }
    }

    private boolean contains(JSONArray array, JSONObject object) throws JSONException {
        if (!object.has("id")) {
            return false;
        }

        long id = object.getLong("id");

        for (int i = 0, k = array.length(); i < k; ++i) {
            if (array.getJSONObject(i).optLong("id", -1) == id) {
                return true;
            }
        }

        return false;
    }

    protected void populate(AsyncContext context, Object value) throws IOException {
        // The casts assume each context was started from an HTTP request.
        HttpServletRequest request = (HttpServletRequest) context.getRequest();
        HttpServletResponse response = (HttpServletResponse) context.getResponse();

        WatcherUtil.sendResponse((JSONObject) value, request, response);

        Logger logger = LogService.watcherLogger();

        // The guard keeps the message string from being built when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Event %s was sent to %s : %d", value.toString(), request.getRemoteAddr(), request.getRemotePort()));
        }
    }
}
