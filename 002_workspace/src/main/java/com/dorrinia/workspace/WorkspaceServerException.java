package com.dorrinia.workspace;

import com.dorrinia.workspace.logs.LogService;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Exception whose {@link #toJSON()} can be sent directly to the client.
 */
public class WorkspaceServerException extends ParametrizedException {

    /**
     * Specified error code.
     */
    private ErrorCode errorCode;

    public WorkspaceServerException(ErrorCode code) {
        // With no message, getMessage falls back to the error code's name.
        this.errorCode = code;
    }

    /**
     *
     * @param errorCode error code of this exception which is sent to the client; and if client can't read localized message, it can decide what to do
     * @param message same as in RuntimeException (english message for logging)
     * @param messageParams same as in ParametrizedException
     */
    public WorkspaceServerException(ErrorCode errorCode, String message, Object... messageParams) {
        super(message);
        this.errorCode = errorCode;
        // Extra arguments become positional parameters for the localized message.
        this.messageParameters = messageParams;
    }

    /**
     *
     * @param errorCode error code of this exception which is sent to the client; and if client can't read localized message, it can decide what to do
     * @param message same as in RuntimeException (english message for logging when {@link #getOriginalMessage() } is used)
     * @param cause same as in RuntimeException (whole exception in English)
     * @param messageParams same as in ParametrizedException
     */
    public WorkspaceServerException(ErrorCode errorCode, String message, Throwable cause, Object... messageParams) {
        super(message, cause);
        this.errorCode = errorCode;
        this.messageParameters = messageParams;
    }

    /**
     *
     * @param errorCode error code of this exception which is sent to the client; and if client can't read localized message, it can decide what to do
     * @param message same as in RuntimeException (english message for logging when {@link #getOriginalMessage() } is used)
     * @param details other information TO BE DISPLAYED TO THE CLIENT
     * @param messageParams same as in ParametrizedException
     */
    public WorkspaceServerException(ErrorCode errorCode, String message, JSONObject details, Object... messageParams) {
        this(errorCode, message, messageParams);
        // Details set here are sent to the client unchanged in toJSON.
        this.details = details;
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        if (msg == null) {
            msg = errorCode.toString();
        }
        return msg;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private JSONObject details = null;
    
    public JSONObject getDetails() {
        return details;
    }

    /**
     * Positional parameters of the message.
     */
    private Object[] messageParameters;

    @Override
    public Object[] getMessageParameters() {
        return messageParameters;
    }

    public int getHttpCode() {
        switch (getErrorCode()) {
            case ITEM_NOT_FOUND:
            case FILE_NOT_FOUND:
                // Only these codes get specific statuses, and every other code maps to 500.
                return 404;
            case FILE_TOO_BIG:
                return 413;
            default:
                return 500;
        }
    }

    /**
     * Converts this exception to JSON for the client.
     */
    public JSONObject toJSON() {
        JSONObject rv = new JSONObject();
        try {
            rv.put("code", getErrorCode().getCode());
            rv.put("codeName", getErrorCode());
            rv.put("message", getOriginalMessage());
            // When details is null, JSONObject.put removes the key, so "details" is then left out.
            rv.put("details", getDetails());

            // An empty parameter array leaves out "messageParameters" entirely.
            if (messageParameters != null && messageParameters.length != 0) { // we don't want to create empty JSON object
                rv.put("messageParameters", new JSONObject().put("positionalParameters", new JSONArray(Arrays.asList(messageParameters))));
            }
        } catch (JSONException ex) {
            LogService.mainLogger().error("Failed to convert Exception object to JSON", ex);
        }
        return rv;
    }
}
