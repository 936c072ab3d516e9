/*
 * Speaks protocol version 20 of the registration commands by reusing V3's request parameters and
 * adding the fields this version needs. connect and lookup start from the maps V3 builds, add
 * show_image, os and license_version, and send them through the inherited sendRequest. readInfo,
 * verify, create and download hand the call to V3 unchanged.
 */
package com.dorrinia.workspace.registration;

import com.dorrinia.workspace.WorkspaceServerException;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class V20Api extends Commands
{

    @Override
    public String getProtocolVersion()
    {
        return "20";
    }

    public ServerResponse connect(String langId, boolean showImage) throws WorkspaceServerException
    {
        return sendRequest(createConnectParams(langId, showImage));
    }

    protected Map<String, Object> createConnectParams(String langId, boolean showImage)
    {
        Map<String, Object> params = V3.createConnectParams(langId);
        // The flag travels as the string "1" or "0", not as a boolean.
        params.put("show_image", showImage ? "1" : "0");
        return params;
    }


    public ServerResponse lookup(String baseID, String trialID, String promoID, String securityCode, String token, String licenseVersion) 
            throws WorkspaceServerException
    {
        return sendRequest(createLookupParams(baseID, trialID, promoID, securityCode, token, licenseVersion));
    }

    protected Map<String, Object> createLookupParams(String baseID, String trialID, String promoID, String securityCode, String token, String licenseVersion) 
            throws WorkspaceServerException
    {
        Map<String, Object> params = V3.createLookupParams(baseID, trialID, promoID, securityCode, token);
        // The OS code comes from the inherited getOSCode and the license version is passed through
        // as given, on top of the lookup fields V3 builds.
        params.put("os", getOSCode());
        params.put("license_version", licenseVersion);
        return params;
    }

    public ServerResponse readInfo(String baseID, String trialID, String promoID, String securityCode, String token) throws WorkspaceServerException
    {
        // No version 20 fields are added here; the request is whatever V3.readInfo sends.
        return V3.readInfo(baseID, trialID, promoID, securityCode, token);
    }

    public ServerResponse verify(String baseID, String token, String addonId, List<String> keys) throws WorkspaceServerException
    {
        return V3.verify(baseID, token, addonId, keys);
    }

    public ServerResponse create(String baseID, String trialID, String promoID, String token, JSONObject infoObj) throws WorkspaceServerException, JSONException
    {
        return V3.create(baseID, trialID, promoID, token, infoObj);
    }

    public ServerResponse download(String baseID, String promoID, String token) throws WorkspaceServerException
    {
        return V3.download(baseID, promoID, token);
    }

}
