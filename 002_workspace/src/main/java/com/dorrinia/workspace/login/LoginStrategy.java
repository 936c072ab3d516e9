package com.dorrinia.workspace.login;

import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.identity.Identity;

/**
 * Defines authentication strategy of application
 */
public interface LoginStrategy {

	/**
	 * Cookie and token names shared by LoginStrategy implementations; changing one logs out
	 * existing sessions or breaks clients that send the old name.
	 */
	public static final String SESSION_COOKIE_NAME = "SESSION_WORKSPACE";

	public static final String CSRF_TOKEN_NAME = "TOKEN_WORKSPACE";
	
	public static final String TENANT_COOKIE_NAME = "TENANT_WORKSPACE";
	
	/**
	 * Delay after a failed login, most likely in milliseconds, so 3000 would mean three seconds.
	 */
	public static final int FAILED_LOGIN_DELAY = 3000;

	/**
	 * Performs login
	 * @param userName User name of user
	 * @param password Password of user
	 * @param app Type of application where user logs in
	 * @param rememberMe True when login session should be kept for long time (persistently)
	 * @return Identity instance of logged user
	 * @throws LoginException
	 */
	Identity login(String userName, String password, ApplicationType app, boolean rememberMe) throws LoginException;
	/**
	 * Performs login
	 * @param tenantId the identifier of the tenant
	 * @param userName User name of user
	 * @param password Password of user
	 * @param app Type of application where user logs in
	 * @param rememberMe True when login session should be kept for long time (persistently)
	 * @return Identity instance of logged user
	 * @throws LoginException
	 */
	Identity login(String tenantId, String userName, String password, ApplicationType app, boolean rememberMe) throws LoginException;
	
	/**
	 * Performs logout. 
	 * @param app Type of application where user logs in
	 * @return Logout token
	 */
	String logout(ApplicationType app);
	
	/**
	 * Tries to log in automatically from HTTP request. If session cookie, basic auth or other HTTP authentication method 
	 * is present, this method should log in automatically, otherwise it should return null (in case you need to login manually).
	 * @param app Type of application where user logs in
	 * @return Identity instance of logged user, or null if automatic login is not possible
	 * @throws LoginException
	 */
	Identity httpLogin(ApplicationType app) throws LoginException;
	
	/**
	 * Callback called after successful authentication is finished
	 * @param identity 
	 * @param app
	 * @param persistent whether it is a persistent session
	 * @throws LoginException
	 */
	void onSuccessAuthentication(Identity identity, ApplicationType app, boolean persistent) throws LoginException;
	
}
