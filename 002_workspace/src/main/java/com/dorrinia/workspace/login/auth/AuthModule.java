package com.dorrinia.workspace.login.auth;

import com.dorrinia.workspace.login.ConfigurationEntry;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.credentials.Credentials;
import com.dorrinia.workspace.login.identity.Identity;

/**
 * Authentication module handling one type of {@link Credentials}.
 * */
public abstract class AuthModule<T extends Credentials> {
    protected ConfigurationEntry.ControlFlag flag;

    /**
     * Tells whether the given credentials are of the type supported by this instance.
     * @param creds credentials to be checked.
     * @return true if the credentials are supported.
     */
    public boolean supportsCredentials(Credentials creds){
        Class<? extends Credentials> required = getCredentialType();
        // Subclasses of the required type are accepted too, so a module for a base type also
        // matches derived credentials.
        return required.isAssignableFrom(creds.getClass());        
    }

    /**
     * returns {@link Credentials} subtype, associated with this instance.
     * @return supported credentials type.
     */
    public abstract Class<? extends Credentials> getCredentialType();

    /**
     * Authenticates the user or throws {@link LoginException} if failed.
     *
     * @param credentials user credentials to be checked.
     * @return identity with user, that's been just authenticated.
     * @throws LoginException in case of error.
     *
     */
    public abstract Identity authenticate(T credentials) throws LoginException;

    /**
     * Guides the action of the authenticator module.
     *
     * @param flag control flag of this module.
     */
    public void setFlag(ConfigurationEntry.ControlFlag flag) {
        this.flag = flag;
    }

    /**
     * @return value of flag, guiding the action of the authenticator module.
     */
    public ConfigurationEntry.ControlFlag getFlag() {
        return flag;
    }

}
