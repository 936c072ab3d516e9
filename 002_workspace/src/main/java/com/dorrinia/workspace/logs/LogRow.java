package com.dorrinia.workspace.logs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One line of a log file as shown in the admin log view, with the color of the highlight rule it
 * matches.
 */
public class LogRow {

    private static final String JSON_CONTENT = "content";
    private static final String JSON_HIGHLIGHT = "highlight";

    private final String content;

    /**
     * Color of the first matching highlight rule, "" when no rule matches.
     */
    private String highlight = "";

    public LogRow(String line) {
        this.content = line;
    }

    public String getContent() {
        return content;
    }

    /**
     * With null, toJson leaves out the highlight key, as org.json's put removes a key for a null
     * value.
     */
    public void setHighlight(String highlight) {
        this.highlight = highlight;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_CONTENT, content);
        json.put(JSON_HIGHLIGHT, highlight);
        return json;
    }
}
