/*
 * Invitation.inviteUser builds a JSON-RPC 2.0 "Register.inviteUser" request and sends it through
 * RegistratorHandler, along with the server name of the incoming request. The request carries the
 * invitee email and the current tenant's public id. It also holds a hash made from tenant id,
 * email and the communication secret, plus the inviter's name, email and thumbnail photo. Nothing
 * is returned; failures surface as exceptions.
 */
package com.dorrinia.workspace.api.client;

import com.google.common.base.Strings;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.cloud.RegistratorHandler;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationHandler extends APIHandler {
	/**
	 * Used as the key both for reading the request parameter and for writing the outgoing
	 * registrator parameter.
	 */
	public static final String EMAIL_FIELD_NAME = "email";
	private final TenantStorage tentantStorage;
	private final RegistratorHandler registratorHandler;
	private final UserPictures userPictures;
	private final LicenseHolder licenseHolder;
	
	@Inject
	public InvitationHandler(RegistratorHandler registratorHandler, TenantStorage tenantStorage, UserPictures userPictures,
			LicenseHolder licenseHolder) {
		this.tentantStorage = tenantStorage;
		this.userPictures = userPictures;
		this.registratorHandler = registratorHandler;
		this.licenseHolder = licenseHolder;
	}
	
	@APICall(method="Invitation.inviteUser")
	public void invite(JSONObject params) throws JSONException, WorkspaceServerException {
		// The full-admin check applies only when the account status is paid; otherwise this method
		// requires no admin role.
		if (licenseHolder.getAccountStatus().isPaid()) {
			authorizer.checkAdminAuthorizationOfCurrentUser(AdminRole.FULL_ADMIN);
		}
		String tenantId = tentantStorage.getCurrent().getPublicId();

        // getString throws JSONException when the key is absent, and the empty check below rejects
        // "".
        String email = params.getString(EMAIL_FIELD_NAME);
        if(Strings.isNullOrEmpty(email)) {
            throw new InvalidParametersException(String.format("%s field must not be empty", EMAIL_FIELD_NAME));
        }

		String inviterPhoto = getCurrentUserPhoto();
        String secret = registratorHandler.getCommunicationSecret();
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("jsonrpc", 2.0);
        jsonRequest.put("id", 1);
        jsonRequest.put("method", "Register.inviteUser");
        JSONObject parameters = new JSONObject();
        parameters.put(EMAIL_FIELD_NAME, email);
        parameters.put("tenantId", tenantId);
        // The secret itself is not sent; only the hash derived from tenant id, email and secret
        // goes into "valid".
        parameters.put("valid", registratorHandler.makeSecurityHash(tenantId, email, secret));

		JSONObject inviter = new JSONObject();
		inviter.put("name", getCurrentUser().getFullName());
		inviter.put("email", getCurrentUser().getEmailAddress());
		inviter.put("photo", inviterPhoto);

		parameters.put("inviter", inviter);
        jsonRequest.put("params", parameters);
        registratorHandler.sendRequestToRegistrator(jsonRequest, context.getRequest().getServerName());
	}
	
	/**
	 * The inviter photo is the current user's thumbnail as returned by UserPictures.
	 */
	private String getCurrentUserPhoto() throws WorkspaceServerException {
		return userPictures.getUserThumbnail(getCurrentUser().getId());
	}
}
