/*
 * Login failure whose message and loggable flag come from the UserCredentials stored in the shared
 * state map.
 */
package com.dorrinia.workspace.login.auth;

import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.credentials.impl.UserCredentials;

import java.util.Map;

public class NoLoginModuleException extends LoginException {

    private boolean isLoggable;
    
    public NoLoginModuleException(Map sharedState) {
        super(constructMessage(sharedState));
        // Loggable only when credentials were stored under USER_CREDENTIALS; without them the
        // message is also null.
        isLoggable = sharedState.get(AbstractCredentialsAuthModule.USER_CREDENTIALS) != null;
    }

    private static String constructMessage(Map sharedState) {
        UserCredentials creds = (UserCredentials)sharedState.get(AbstractCredentialsAuthModule.USER_CREDENTIALS);
        if (creds == null) {
            return null;
        }
        // For user bob the message is "Authentication failed for user bob - Invalid credentials.";
        // without a user name only "Invalid credentials." remains.
        StringBuilder sb = new StringBuilder();
        if (creds.getUserName() != null) {
            sb.append("Authentication failed for user ").append(creds.getUserName()).append(" - ");
        }
        sb.append("Invalid credentials.");
        return sb.toString();
    }

    public boolean isLoggable(){
        return isLoggable;
    }

}
