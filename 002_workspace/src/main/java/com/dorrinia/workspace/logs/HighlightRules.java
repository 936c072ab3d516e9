/*
 * Holds an ordered list of highlight rules and picks the colour for a log line: the first enabled
 * rule that matches wins, and an empty string means no highlight. Rules are replaced as a whole,
 * through setHighlightRules or from a JSON array, and can be exported back to JSON.
 */
package com.dorrinia.workspace.logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighlightRules {

  private List<HighlightItem> highlightRules = Collections.emptyList();

  public void setHighlightRules(List<HighlightItem> highlightRules) {

    // A null argument is stored as an empty list, so applyRules can always iterate.
    if (highlightRules == null) {
      this.highlightRules = Collections.emptyList();
    } else {
      this.highlightRules = highlightRules;
    }
  }

  public List<HighlightItem> getHighlightRules() {
    return highlightRules;
  }

  public String applyRules(String line) {

    // A null line, like a line no rule matches, yields "".
    if (line == null) {
      return "";
    }

    for (HighlightItem highlightRule : highlightRules) {

      if (highlightRule.isEnabled()) {

        // Regex rules use find, so a match anywhere in the line counts. Substring rules compare
        // the lower-cased line with the cached lower-case condition, so "Error" matches the
        // condition "ERROR".
        if (highlightRule.isIsRegex()) {
          Pattern pattern = highlightRule.getPattern();
          if (pattern != null && pattern.matcher(line).find()) {
            return highlightRule.getColor();
          }
        } else if(line.toLowerCase().contains(highlightRule.getConditionLowerCase())) {
          return highlightRule.getColor();
        }
      }
    }

    return "";
  }

  public JSONArray toJson() throws JSONException {
    JSONArray json = new JSONArray();

    for (HighlightItem highlightItem : highlightRules) {
      json.put(highlightItem.toJson());
    }

    return json;
  }

  public void fromJson(JSONArray rules) throws JSONException {

    // Builds a new list and drops all earlier rules; items whose JSON id is empty keep fresh
    // UUIDs.
    highlightRules = new ArrayList<>();
    for (int i = 0; i < rules.length(); ++i) {
      JSONObject json = rules.getJSONObject(i);
      HighlightItem highlightItem = new HighlightItem();
      highlightItem.updateFromJson(json);
      highlightRules.add(highlightItem);
    }
  }
}
