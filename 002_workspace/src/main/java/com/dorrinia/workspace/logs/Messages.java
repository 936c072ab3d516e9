/*
 * Holds message configurations grouped by name, with each group mapping message ids to their
 * configs. toJson flattens them into a JSON array.
 */
package com.dorrinia.workspace.logs;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Messages extends HashMap<String, HashMap<String, MessageConfig>> {

    private static final String KEY_ID = "id";
    private static final String KEY_PARENT_NAME = "parentName";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_ENABLED = "enabled";

    /**
     * @return all message configs as a flat array of tree leaves
     */
    public JSONArray toJson() throws JSONException {
        JSONArray messagesJson = new JSONArray();

        // Each message becomes one object holding its id, its group name as parentName, its
        // description and its enabled flag. For example, group A with id x yields {id: x,
        // parentName: A, ...}. The order follows HashMap iteration, so it is not stable.
        for(String groupName: keySet()) {
            HashMap<String, MessageConfig> messageConfigs = get(groupName);
            for(String id: messageConfigs.keySet()) {
                MessageConfig messageConfig = messageConfigs.get(id);
                JSONObject treeLeaf = new JSONObject();
                treeLeaf.put(KEY_ID, id);
                treeLeaf.put(KEY_PARENT_NAME, groupName);
                treeLeaf.put(KEY_DESCRIPTION, messageConfig.getDescription());
                treeLeaf.put(KEY_ENABLED, messageConfig.isEnabled());
                messagesJson.put(treeLeaf);
            }
        }
        return messagesJson;
    }
}
