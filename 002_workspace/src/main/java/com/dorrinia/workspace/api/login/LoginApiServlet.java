/*
 * Serves the login API through the injected LoginApiScope; HANDLERS holds the handler classes that
 * the scope puts into its handler list.
 */
package com.dorrinia.workspace.api.login;

import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.api.client.ClientAPIServlet;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LoginApiServlet extends ClientAPIServlet {

    public static Class<APIHandler>[] HANDLERS = new Class[]{LoginHandler.class};

    @Inject
    public LoginApiServlet(LoginApiScope scope) {
        super(scope);
    }
}
