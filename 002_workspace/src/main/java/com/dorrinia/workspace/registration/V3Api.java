/*
 * Builds the registration server requests for protocol version 3. Each public command puts a
 * "command" name and its identifiers into a new HashMap and passes it to the inherited
 * sendRequest, which returns the ServerResponse. Most maps come from separate create...Params
 * builders, so a subclass can extend a map before it is sent. create is the only command that
 * reads a JSON object, flattening the expiration date, contact details, survey answers and
 * registration keys into flat request parameters.
 */
package com.dorrinia.workspace.registration;

import com.dorrinia.workspace.WorkspaceServerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class V3Api extends Commands
{

    public ServerResponse connect(String langId) throws WorkspaceServerException
    {
        return sendRequest(createConnectParams(langId));
    }

    protected Map<String, Object> createConnectParams(String langId)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("command", "connect");
        // connect always asks for image/png; lang_id is passed through as given.
        params.put("type", "image/png");
        params.put("lang_id", langId);
        return params;
    }

    public ServerResponse lookup(String baseID, String trialID, String promoID, String securityCode, String token) 
            throws WorkspaceServerException
    {
        return sendRequest(createLookupParams(baseID, trialID, promoID, securityCode, token));
    }

    protected Map<String, Object> createLookupParams(String baseID, String trialID, String promoID, String securityCode, String token) 
            throws WorkspaceServerException
    {
        Map<String, Object> params = new HashMap<>();
        params.put("command", "lookup");
        params.put("base_id", baseID);
        params.put("trial_id", trialID);
        params.put("promo_id", promoID);
        params.put("security_code", securityCode);
        params.put("token", token);
        return params;
    }

    public ServerResponse create(String baseID, String trialID, String promoID, String token, JSONObject infoObj) throws WorkspaceServerException, JSONException
    {
        Map<String, Object> params = new HashMap<>();
        params.put("command", "create");
        params.put("token", token);
        params.put("os", getOSCode());
        params.put("base_id", baseID);
        params.put("trial_id", trialID);
        params.put("promo_id", promoID);
        // getJSONObject throws JSONException when expirationDate or details is missing, so both
        // are required, while every detail field below is optional.
        JSONObject expirationDateObj = infoObj.getJSONObject("expirationDate");
        // Zero-pads to a four-digit year and two-digit month and day, so month 3 and day 9 are
        // sent as 03 and 09.
        params.put("trial_expires", String.format("%04d-%02d-%02d", expirationDateObj.getInt("year"), expirationDateObj.getInt("month"), expirationDateObj.getInt("day")));
        JSONObject detailsObj = infoObj.getJSONObject("details");
        // optString yields an empty string for a missing key, so absent contact details are sent
        // as empty values rather than left out. JSON and request names differ, e.g. organization
        // becomes company and street becomes address.
        params.put("company", detailsObj.optString("organization"));
        params.put("person", detailsObj.optString("person"));
        params.put("email", detailsObj.optString("email"));
        params.put("phone", detailsObj.optString("phone"));
        params.put("website", detailsObj.optString("web"));
        params.put("country", detailsObj.optString("country"));
        params.put("state", detailsObj.optString("state"));
        params.put("city", detailsObj.optString("city"));
        params.put("address", detailsObj.optString("street"));
        params.put("zipcode", detailsObj.optString("zip"));
        params.put("comment", detailsObj.optString("comment"));

        // Survey answers are optional; each becomes a numbered parameter starting at q1, so the
        // third answer with question id A and answer B is sent as q3 with value "A;B".
        JSONArray surveyAnswers = infoObj.optJSONArray("surveyAnswers");
        if (surveyAnswers != null)
        {
            for (int i = 0; i < surveyAnswers.length(); i++)
            {
                JSONObject surveyAnswerObj = surveyAnswers.getJSONObject(i);
                params.put("q" + (i + 1), surveyAnswerObj.getString("questionID") + ";" + surveyAnswerObj.getString("answer"));
            }
        }

        // Only the key string of each registration number is sent, as a list under addon_list;
        // without regNumbers the parameter is left out entirely.
        JSONArray keyObjs = infoObj.optJSONArray("regNumbers");
        if (keyObjs != null)
        {
            List<String> keys = new ArrayList<>();
            for (int i = 0; i < keyObjs.length(); i++)
            {
                keys.add(keyObjs.getJSONObject(i).getString("key"));
            }
            params.put("addon_list", keys);
        }
        return sendRequest(params);
    }

    public ServerResponse readInfo(String baseID, String trialID, String promoID, String securityCode, String token) throws WorkspaceServerException
    {
        return sendRequest(createReadInfoParams(baseID, trialID, promoID, securityCode, token));
    }

    /**
     * Same fields as the lookup map, differing only in the command name.
     */
    protected Map<String, Object> createReadInfoParams(String baseID, String trialID, String promoID, String securityCode, String token)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("command", "readinfo");
        params.put("base_id", baseID);
        params.put("trial_id", trialID);
        params.put("promo_id", promoID);
        params.put("security_code", securityCode);
        params.put("token", token);
        return params;
    }

    public ServerResponse verify(String baseID, String token, String addonId, List<String> keys) throws WorkspaceServerException
    {
        return sendRequest(createVerifyParams(baseID, token, addonId, keys));

    }

    protected Map<String, Object> createVerifyParams(String baseID, String token, String addonId, List<String> keys)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("command", "verify");
        params.put("base_id", baseID);
        params.put("token", token);
        params.put("addon_id", addonId);
        // The key list is put into the map as a list, not joined into one string.
        params.put("addon_list", keys);
        return params;
    }

    public ServerResponse download(String baseID, String promoID, String token) throws WorkspaceServerException
    {
        return sendRequest(createDownloadParams(baseID, promoID, token));
    }

    @Override
    public String getProtocolVersion()
    {
        return "3";
    }

    /**
     * Unlike the other builders this one is private, so a subclass cannot extend the download
     * parameters.
     */
    private Map<String, Object> createDownloadParams(String baseID, String promoID, String token)
    {
        Map<String, Object> params = new HashMap<>();
        params.put("command", "download");
        params.put("base_id", baseID);
        params.put("token", token);
        params.put("promo_id", promoID);
        return params;
    }
}
