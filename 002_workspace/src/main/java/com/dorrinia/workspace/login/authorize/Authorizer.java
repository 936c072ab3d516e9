package com.dorrinia.workspace.login.authorize;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.Role;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.UnauthorizedException;

/**
 * Checks permissions on items, applications and admin roles for the current or a given user.
 */
public interface Authorizer
{
	/**
	 * Checks, whether current user has required permissions for requested operation on specified item.
	 *
	 * @param item   item for which we check the authorization
	 * @param operation   requested operation over the item
	 * @param includeDeletedItems   whether deleted items are taken into account
	 * @return the role of current on the item (e.g. admin, write, read)
	 * @throws WorkspaceServerException  if specified user has not enough permissions
	 */
	Role checkAuthorizationOfCurrentUser(final Item item, final Operation operation, final boolean includeDeletedItems)
			throws WorkspaceServerException;

	/**
	 * Checks, whether specified user has required permissions for requested operation on specified item.
	 * @param user  user for which we check the authorization
	 * @param item   item for which we check the authorization
	 * @param operation   requested operation over the item
	 * @return the role of current on the item (e.g. admin, write, read)
	 * @param includeDeletedItems   whether deleted items are taken into account
	 * @throws WorkspaceServerException  if specified user has not enough permissions
	 */
	Role checkAuthorization(User user, Item item, final Operation operation, final boolean includeDeletedItems)
			throws WorkspaceServerException;

	/**
	 * Gets the current authorization object for user and application.
	 *
	 * @return current authorization
	 */
	Authorization getCurrentAuthorization();

	/**
	 * Checks that the current authorization is valid and for the specific application type.
	 *
	 * @param applicationType   requested application type
	 * @return true if user is logged in and authorized
	 */
	boolean hasValidAuthorization(ApplicationType applicationType);

	/**
	 * Gets the role of current user on the item.
	 *
	 * @param item  item for which we check the authorization
	 * @return  the role of current on the item (e.g. admin, write, read)
	 */
	Role getRoleOfCurrentUser(Item item);

	/**
	 * Checks if access to the given application is allowed.
	 *
	 * @param appType application requested
	 * @return true if access is allowed
	 */
	boolean hasAccessToRecource(ApplicationType appType);

	/**
	 * Checks if the current user has activated a specified role, or higher.
	 * If not, it throws an UnauthorizedException.
	 *
	 * @param requestedAdminRole   Minimal admin role required for a successful check
	 * @throws UnauthorizedException  if the user does not have the requestedAdminRole
	 */
	void checkAdminAuthorizationOfCurrentUser(final AdminRole requestedAdminRole) throws UnauthorizedException;
	
	/**
	 * Checks if login is allowed for this user.
	 *
	 * @param user   user that is being logged in
	 * @param authorizationMode   requested application type
	 * @throws LoginException  if login is not allowed
	 */
	void checkRestrictions(final User user, ApplicationType authorizationMode) throws LoginException;
}
