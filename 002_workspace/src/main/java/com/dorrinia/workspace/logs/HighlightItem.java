/*
 * Represents one log highlighting rule: an enable flag, a description, a condition matched either
 * as a regular expression or as a case-insensitive substring, and a colour returned on a match.
 * setCondition derives two cached forms of the condition, a compiled Pattern and a lower-case
 * copy, which HighlightRules.applyRules uses instead of the raw text. The fields travel through
 * JSON and through Properties, the form ConfigManager stores in its XML configuration. Each new
 * instance starts with a random UUID as its id.
 */
package com.dorrinia.workspace.logs;

import java.util.Properties;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class HighlightItem {

  private static final String JSON_ID = "id";
  private static final String JSON_ENABLED = "enabled";
  private static final String JSON_DESCRIPTION = "description";
  private static final String JSON_CONDITION = "condition";
  private static final String JSON_IS_REGEX = "isRegex";
  private static final String JSON_COLOR = "color";
  private static final String JSON_IS_ORDER_CHANGE = "isOrderChange";

  private String id;

  private boolean enabled;

  private String description;

  private String condition;

  private boolean isRegex;

  private String color;

  /**
   * Null until a condition is set, and whenever that condition fails to compile; HighlightRules
   * skips a regex rule whose pattern is null.
   */
  private Pattern pattern;

  private String conditionLowerCase;

  public HighlightItem() {
    // Every instance starts with a random UUID, including ones later filled from JSON or
    // properties, whose loaders may replace it.
    setId(UUID.randomUUID().toString());
  }

  public HighlightItem (boolean enabled, String description, String condition, boolean isRegex, String color) {
    this();
    setEnabled(enabled);
    setDescription(description);
    setCondition(condition);
    setIsRegex(isRegex);
    setColor(color);
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public String getCondition() {
    return condition;
  }

  public void setCondition(String condition) {
    // A null condition is stored, but the previous pattern and lower-case copy stay in place.
    this.condition = condition;
    if (condition != null) {
      try {
        // Compiled eagerly, so a bad expression is reported once here; the broad catch turns any
        // compile failure into a null pattern and a warning.
        pattern = Pattern.compile(condition);
      } catch (Exception ex) {
        pattern = null;
        LogService.mainLogger().warn(String.format( "Invalid log highlight regex syntax '%s'", condition), ex);
      }
      // Computed even when compilation failed, so the rule still works as a substring match when
      // isRegex is false.
      conditionLowerCase = condition.toLowerCase();
    }
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isIsRegex() {
    return isRegex;
  }

  public void setIsRegex(boolean isRegex) {
    this.isRegex = isRegex;
  }

  public Pattern getPattern() {
    return pattern;
  }

  public String getConditionLowerCase() {
    return conditionLowerCase;
  }

  public JSONObject toJson() throws JSONException {
    JSONObject result = new JSONObject();
    result.put(JSON_ID, getId());
    result.put(JSON_ENABLED, isEnabled());
    result.put(JSON_DESCRIPTION, getDescription());
    result.put(JSON_CONDITION, getCondition());
    result.put(JSON_IS_REGEX, isIsRegex());
    result.put(JSON_COLOR, getColor());
    // Always sent as false, and updateFromJson does not read it back.
    result.put(JSON_IS_ORDER_CHANGE, false);
    return result;
  }

  public void updateFromJson(JSONObject json) throws JSONException {

    // getBoolean and getString throw JSONException for a missing key, and fields set earlier in
    // this method stay changed. An empty id keeps the current one, such as the random UUID of a
    // new item.
    setEnabled(json.getBoolean(JSON_ENABLED));
    setDescription(json.getString(JSON_DESCRIPTION));
    setCondition(json.getString(JSON_CONDITION));
    setIsRegex(json.getBoolean(JSON_IS_REGEX));
    setColor(json.getString(JSON_COLOR));

    if (!json.getString(JSON_ID).equals("")) {
      setId(json.getString(JSON_ID));
    }
  }

  public Properties toProperties() {
    // Properties rejects null values with NullPointerException, so a null field stops the
    // remaining keys from being written; the error is logged and the partial set is returned.
    Properties properties = new Properties();

    try {
      properties.setProperty(JSON_ID, getId());
      properties.setProperty(JSON_ENABLED, isEnabled() + "");
      properties.setProperty(JSON_DESCRIPTION, getDescription());
      properties.setProperty(JSON_CONDITION, getCondition());
      properties.setProperty(JSON_IS_REGEX, isIsRegex() + "");
      properties.setProperty(JSON_COLOR, getColor());
    } catch (Exception ex) {
      LogService.mainLogger().error("Cannot save HighlightItem to properties", ex);
    }

    return properties;
  }

  public void fromProperties(Properties properties) {

    try {
      // Missing keys give null strings and false for both flags, since Boolean.parseBoolean(null)
      // is false; a missing id replaces the current one with null.
      setId(properties.getProperty(JSON_ID));
      setColor(properties.getProperty(JSON_COLOR));
      setCondition(properties.getProperty(JSON_CONDITION));
      setDescription(properties.getProperty(JSON_DESCRIPTION));
      setEnabled(Boolean.parseBoolean(properties.getProperty(JSON_ENABLED)));
      setIsRegex(Boolean.parseBoolean(properties.getProperty(JSON_IS_REGEX)));
    } catch (Exception ex) {
      LogService.mainLogger().error("Cannot load HighlightItem from properties", ex);
    }
  }
}
