/*
 * Static helpers for org.json objects: copying an object with one key replaced at every depth,
 * parsing text to null on failure, treating null as an empty object, copying a single key, and
 * merging one object deeply into another.
 */
package com.dorrinia.workspace.utils;

import com.dorrinia.workspace.logs.LogService;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

    /**
     * Replaces value of key to new value, recursively down the tree. Returns
     * new object.
     *
     * @param jsn
     * @param key
     * @param value
     * @return
     * @throws org.json.JSONException
     */
    public static JSONObject replaceKey(JSONObject jsn, String key, String value) throws JSONException {
        // A fresh object is built and jsn is left as it is; nested objects are rebuilt through
        // recursion, but arrays and other values are put as they are, so the key is not searched
        // inside arrays.
        JSONObject newJson = new JSONObject();
        for (Iterator i = jsn.keys(); i.hasNext();) {
            String keyName = (String) i.next();
            // A matching key is set to value without descending into it, even when its old value
            // was an object.
            if (keyName.equals(key)) {
                newJson.put(key, value);
                continue;
            }
            if (jsn.optJSONObject(keyName) == null) {
                newJson.put(keyName, jsn.get(keyName));
            } else {
                newJson.put(keyName, replaceKey(jsn.getJSONObject(keyName), key, value));
            }
        }
        return newJson;
    }
    
    /**
     * Helper method to construct JSON automatically handling exceptions.
     * @param json
     * @return 
     */
    public static JSONObject fromString(String json) {
    	try {
    		return new JSONObject(json);
    	} catch (JSONException e) {
    		// Parse errors return null instead of throwing, so callers must check for null.
    		return null;
    	}
    }

    public static JSONObject fromString(String json, String desc, Long id) {		
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            String msg = "Failed to parse JSON";
            if (desc != null) {
                // E.g. desc "profile" and id 5 give "Failed to parse JSON - profile (id=5)"; with
                // no desc the id is ignored too.
                msg = String.format((id == null) ? "%s - %s" : "%s - %s (id=%d)", msg, desc, id);
            }
            LogService.mainLogger().error(msg);
            return null;
        }
    }
    
    public static JSONObject nullAsEmpty(JSONObject object) {
    	if (object == null) {
    		return new JSONObject();
    	}
    	
    	return object;
    }

    public static void copyIfHas(String key, JSONObject src, JSONObject target) throws JSONException {        
        if (src.has(key)) {
            target.put(key, src.get(key));
        }
    }
    
    /**
     * Merges values from source into target object
     * @param target
     * @param source
     * @throws JSONException 
     */
    @SuppressWarnings("unchecked")
    public static void mergeJson(JSONObject target, JSONObject source) throws JSONException {
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            
            Object value = source.get(key);
            // Null values in source are skipped, so a merge never clears a key in target.
            if (JSONObject.NULL.equals(value)) {                
                continue;
            }

            if (target.has(key)) {
                if (value instanceof JSONObject) {
                    // Nested objects are merged in place, so keys of the target object that are
                    // absent from the source object are kept.
                    mergeJson(target.getJSONObject(key), (JSONObject) value);
                } else {                    
                    // Any other value, arrays included, replaces the target value whole.
                    target.put(key, value);
                }                    
            } else {
                target.put(key, source.get(key));
            }
        }
    }
}
