package com.dorrinia.workspace.cloud;

import com.dorrinia.cloud.zoolib.ConfigKeyReader;
import com.dorrinia.cloud.zoolib.Service;
import com.dorrinia.cloud.zoolib.ServiceLocator;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.inject.Inject;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Class used to communicate with Dorrinia Registrator.
 */
public class RegistratorHandler {

    /** Root for registrator configuration in zookeeper. */
    public final static String REGISTRATOR_ZOOK_KEY_ROOT = "registrator";

    /** Name of registrator service. */
    public final static String REGISTRATOR_SERVICE_NAME = "registrator";

    /** Name of shared secret property in registrator zook config. */
    public final static String SECRET_ZOOK_PROP_NAME = "secret";

    /** Path to the registrator JSON-RPC API. */
    public final static String REGISTRATOR_API_PATH = "/register/api/jsonrpc";

    /** Name of HTTP header which carries host name. */
    public static final String REQUEST_HOSTNAME_HEADER = "Host";

    /** Reader of registrator configuration. */
    private final ConfigKeyReader registratorKeyReader;

    /** Locator of registrator service alive registrations. */
    private final ServiceLocator registratorLocator;

    /**
     * Constructor.
     *
     * @param zook ZooK connection manager.
     */
    @Inject
    public RegistratorHandler(final Zook zook) {
        // Waits up to 10 for a registrator snapshot. Construction continues even if none arrives,
        // and later requests then fail.
        registratorLocator = zook.newServiceLocator(REGISTRATOR_SERVICE_NAME);
        registratorLocator.waitForServiceSnapshot(10);

        registratorKeyReader = zook.newConfigKeyReader(REGISTRATOR_ZOOK_KEY_ROOT);
    }


    /**
     * Get shared secret used for communication with registrator.
     *
     * @return shared secret or null if shared secret is not set.
     */
    public String getCommunicationSecret() {
        // Read from the "secret" key under the "registrator" configuration root.
        return registratorKeyReader.getValueAsString(SECRET_ZOOK_PROP_NAME);
    }


    /**
     * Sends request to registrator server.
     *
     * @param request Request to send to registrator.
     * @param hostName Virtual host name used for the request.
     * @throws WorkspaceServerException if error occurred during registrator
     * communication.
     * @throws JSONException if unable to read response from registrator.
     */
    public void sendRequestToRegistrator(
            final JSONObject request,
            final String hostName)
            throws WorkspaceServerException, JSONException {

        // Uses whichever registrator instance the locator currently offers; null means none is
        // alive.
        Service registrator = registratorLocator.getServiceSnapshot();

        if (registrator == null) {
            LogService.errorLogger().error("There is no available registrator service.");
            throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR,
                "Request failed since there is no registrator service.");
        }

        String requestUrl = String.format("http://%s:%s%s", registrator.getAddress(),
                registrator.getPort(), REGISTRATOR_API_PATH);
        HttpClient httpClient = new HttpClient();
        PostMethod method = new PostMethod(requestUrl);

        try {
            // The Host header carries the tenant host name, not the registrator address.
            method.getParams().setVirtualHost(hostName);
            method.setRequestEntity(new StringRequestEntity(
                            request.toString(), "application/json", "UTF-8"));
            LogService.requestsDebugLogger().debug(
                    "Sending request to registrator service at {}. Request='{}'",
                    requestUrl, request);

            int stateCode = httpClient.executeMethod(method);

            // Any status other than 200, including other 2xx codes, is treated as failure.
            if (stateCode != 200) {
                throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR,
                    "Failed to connect to register service. Returned unecpected"
                    + " status code " + stateCode);
            }

            JSONTokener tokener = new JSONTokener(new BufferedReader(
                    new InputStreamReader(method.getResponseBodyAsStream(), "UTF-8")));
            JSONObject responseObj = new JSONObject(tokener);

            if (responseObj.has("error")) {
                JSONObject error = responseObj.getJSONObject("error");
                // Handles both error forms: an object with "message", or a plain string. For the
                // string form, getJSONObject throws JSONException before this fallback is reached.
                String errorMessage = error.has("message") ? error.getString("message") :
                        responseObj.getString("error");

                throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR,
                    errorMessage);
            }
        } catch (IOException ex) {
            LogService.errorLogger().error("Invitation request send to registrator"
                + " service failed due to the IO error.", ex);
            throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR,
                "Request failed due the error in communication to registrator"
                + " service.", ex);
        } finally {
            // Always returns the connection, including after an error status or a JSON failure.
            method.releaseConnection();
        }
    }


    /**
     * Makes security hash for invitation url generated with specified tenant ID,
     * recipient email and shared secret.
     *
     * @param tenantId ID of inviting Workspace.
     * @param email Email address of invited person.
     * @param secret Shared secret.
     * @return Security hash of url data.
     */
    public String makeSecurityHash(String tenantId, String email, String secret) {
        String data = String.format("%s%s%s", tenantId, email, secret);
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            // getBytes uses the platform default charset, so a non-ASCII email may hash
            // differently on another JVM.
            byte[] digest = md.digest(data.getBytes());
            // The result is 128 lowercase hex characters (64 bytes of SHA-512).
            String hash = new String(Hex.encodeHex(digest));
            LogService.mailDebugLogger().debug("Made security hash out of "
                + "email: '{}' and token '{}'.",
                email, tenantId);
            return hash;
        } catch (GeneralSecurityException ex) {
            LogService.errorLogger().error("Creation of validation hash for"
                + " registration failed.", ex);
        }
        // Reached only if SHA-512 is unavailable; callers get null.
        return null;
    }
}
