/*
 * An authorization with no identity that accepts only the INIT application type.
 */
package com.dorrinia.workspace.setup;

import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.authorize.Authorization;

import javax.inject.Inject;

public class SetupAuthorization extends Authorization {

    @Inject
    public SetupAuthorization(RequestContext context) {
        // The second argument is null because setup sessions carry no user identity.
        super(context, null);
    }

    @Override
    public boolean isValid(ApplicationType required) {
        // Exact equality: any application type other than INIT is rejected.
        return ApplicationType.INIT.equals(required);
    }
    
    
    
}
