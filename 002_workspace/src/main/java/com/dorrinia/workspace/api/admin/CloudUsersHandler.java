/*
 * Lets a full admin delete a user from the current tenant. The request is checked, the user's
 * rights can optionally be moved to another user or group, and a Register.deleteUser JSON-RPC
 * request is sent through RegistratorHandler. That request carries the user name, the tenant's
 * public id and a hash built with the shared communication secret. An unknown user id ends the
 * call without error.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.cloud.RegistratorHandler;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.workspace.translations.NoopTranslator;

import javax.inject.Inject;

import org.hibernate.Session;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudUsersHandler extends APIHandler {

    private final TenantStorage tentantStorage;
    private final RegistratorHandler registratorHandler;

    @Inject
    public CloudUsersHandler(RegistratorHandler registratorHandler, TenantStorage tenantStorage) {
        tentantStorage = tenantStorage;
        this.registratorHandler = registratorHandler;
    }

    @APICall(method = "UserAdmin.deleteUser", adminRole = AdminRole.FULL_ADMIN)
    public void delete(final JSONObject params) throws JSONException, WorkspaceServerException {
        final long deletedUserId = params.getLong("userId");
        // -1 means no transfer; transferUserRights treats any id that is not above zero as none.
        long transferToUserId = params.optLong("transferToId", -1);

        // Checked first, so deleting id 5 with transferToId 5 fails before any lookup.
        if (deletedUserId == transferToUserId) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("Cannot transfer rights to someone who is also being deleted.", "serverMessage"));
        }

        // don't allow user to delete themself
        if (getCurrentUser().getId() == deletedUserId) {
            throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("You cannot delete your own user account.", "serverMessage"));
        }

        final Session session = database.getSession();

        final User userToDelete = (User) session.get(User.class, deletedUserId);
        // A missing user is not an error: nothing is transferred, sent or logged.
        if (userToDelete != null) {
            final String userName = userToDelete.getUserName();
            final String secret = registratorHandler.getCommunicationSecret();
            final String tenantId = tentantStorage.getCurrent().getPublicId();

            // Rights are moved before the registrator request is built, so an unknown transfer
            // target throws and no request is sent.
            boolean rightsTransfered = transferUserRights(userToDelete, transferToUserId);

            final JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("jsonrpc", 2.0);
            jsonRequest.put("id", 1);
            jsonRequest.put("method", "Register.deleteUser");
            final JSONObject parameters = new JSONObject();
            // The user name is sent as the email field.
            parameters.put("email", userName);
            parameters.put("tenantId", tenantId);
            // valid is computed from the tenant id, the user name and the shared communication
            // secret.
            parameters.put("valid", registratorHandler.makeSecurityHash(tenantId, userName, secret));
            jsonRequest.put("params", parameters);
            // The current request's server name is passed along with the message.
            registratorHandler.sendRequestToRegistrator(jsonRequest, context.getRequest().getServerName());

            final String transferMessage = rightsTransfered ? ", rights transferred." : ".";
            LogService.configLog(String.format("user %s (id=%d) removed%s",
                    userToDelete.getUserName(), userToDelete.getId(), transferMessage));
        }
    }

    private boolean transferUserRights(User removingUser, long transferToUserId) throws WorkspaceServerException {
        // Only positive ids trigger a transfer; the -1 default and 0 return false.
        if (transferToUserId > 0) {
            // Looked up as UserBase, so the target may be a user or a group, as the error text
            // says.
            UserBase transferToUserBase = (UserBase) database.getSession().get(UserBase.class, transferToUserId);
            if (transferToUserBase == null) {
                throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, NoopTranslator.ENGINE_TRANSLATE("User or group with id=%1 does not exist.", "serverMessage"), transferToUserId);
            }
            removingUser.transferRightsTo(transferToUserBase);
            LogService.configLog(String.format("All rights of user %s (id=%d) were transferred to %s.",
                    removingUser.getUserName(), removingUser.getId(), transferToUserBase.getPrincipalName()));
            return true;
        }

        return false;
    }
}
