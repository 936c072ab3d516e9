/*
 * Decides what a user may do by turning an operation into a minimum Role, computing the user's
 * Role on an item and rejecting the call when that Role is lower. The Role comes from two sources.
 * One is an external sharing of the item's owning page that the current authorization can reach.
 * The other is the memberships on the item or its nearest ancestor with visible members, where
 * groups are consulted only when no direct membership exists. The higher of the two wins.
 * Subclasses supply the current user, authorization, admin role, content admin mode and tenant
 * validity, and application access and administrator rights are checked separately.
 */
package com.dorrinia.workspace.login.authorize;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.Membership;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.Role;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserBase;
import com.dorrinia.workspace.UserGroup;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.licensing.LicenseHolder;
import com.dorrinia.workspace.licensing.LicenseTracker;
import com.dorrinia.workspace.login.AccessDeniedException;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.login.UnauthorizedException;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.workspace.setup.SetupAuthorization;

import java.util.List;
import java.util.Set;

import javax.inject.Provider;

public abstract class AbstractAuthorizer implements Authorizer {

    protected final LicenseHolder licenseHolder;
    protected final Database database;
    protected final TenantStorage storage;
    protected final Provider<SetupAuthorization> setupProvider;
    protected final LicenseTracker tracker;

    /**
     * Hooks that subclasses implement to expose the current request's user, admin role,
     * authorization, content admin mode and tenant state.
     */
    protected abstract Long getCurrentUserId();

    protected abstract User getCurrentUser();

    protected abstract boolean isContentAdminMode();

    public abstract AdminRole getAdminRoleOfCurrentUser();

    protected abstract boolean hasValidTenants();

    @Override
    public abstract Authorization getCurrentAuthorization();

    public AbstractAuthorizer(LicenseHolder licenseHolder, Database database, TenantStorage storage, Provider<SetupAuthorization> setupProvider, LicenseTracker tracker) {
        this.licenseHolder = licenseHolder;
        this.database = database;
        this.storage = storage;
        this.setupProvider = setupProvider;
        this.tracker = tracker;
    }

    @Override
    public boolean hasAccessToRecource(ApplicationType app) {
        // Access needs an authorization valid for the application and external access for the
        // current tenant; a missing authorization means no access.
        Authorization a = getCurrentAuthorization();
        if (a == null || !a.isValid(app)) {
            return false;
        }
        Tenant t = storage.getCurrent();
        return a.hasExcernalAccessFor(t);
    }

    @Override
    public void checkRestrictions(User user, ApplicationType application) throws LoginException {
        AdminRole role = user.getEffectiveAdminRole();
        checkRestrictions(role, application);
    }

    private void checkRestrictions(AdminRole currentRole, ApplicationType application) throws LoginException {
        // ADMIN is tested first, so an application type that has both ADMIN and CLIENT as subtypes
        // gets only the admin check. The CLIENT branch asks the license tracker to check the
        // stored user limit.
        if (ApplicationType.ADMIN.isSubTypeOf(application)) {
            if (currentRole == null || currentRole == AdminRole.NONE) {
                throw new LoginException("No access to administration");
            }
        } else if (ApplicationType.CLIENT.isSubTypeOf(application)) {
            tracker.checkStoredUserLimit();
        }
    }

    @Override
    public Role checkAuthorizationOfCurrentUser(Item item, Operation operation, boolean includeDeleted) throws WorkspaceServerException {
        return checkAuthorization(getCurrentUser(), item, operation, includeDeleted);
    }

    @Override
    public Role getRoleOfCurrentUser(Item item) {
        User currentUser = getCurrentUser();
        // Passing ADMIN as the sufficient role keeps the group scan from stopping before it
        // reaches ADMIN, so the best group role is found.
        return (currentUser == null) ? Role.NONE : getRoleOfUser(currentUser, item, Role.ADMIN, false);
    }

    @Override
    public Role checkAuthorization(User user, Item item, Operation operation, boolean includeDeletedItems) throws WorkspaceServerException {
        final Role requiredRole;
        // Example: UPDATE needs CONTRIBUTOR on a component and EDITOR on any other item, while
        // CREATE needs EDITOR when the item is a Space.
        switch (operation) {
            case READ:
                requiredRole = Role.READER;
                break;
            case CREATE:
                requiredRole = item.hasType("Space") ? Role.EDITOR : Role.CONTRIBUTOR;
                break;
            case UPDATE:
            case UPDATE_LAYOUT:
                requiredRole = item.isComponent() ? Role.CONTRIBUTOR : Role.EDITOR;
                break;
            case DELETE:
                // Contributors may delete only components created by themselves or under their own parent.
                requiredRole = (item.isComponent() && item.isMeOrParentCreatedBy(user))
                        ? Role.CONTRIBUTOR : Role.EDITOR;
                break;
            case SETRIGHTS:
                requiredRole = Role.ADMIN;
                break;
            default:
                throw new InvalidParametersException("Invalid operation code");
        }
        Role role = getRoleOfUser(user, item, requiredRole, includeDeletedItems);
        // Role comparisons rely on Role ordering from weakest to strongest. With no role at all
        // the error is ITEM_NOT_FOUND, the same as for a missing item. A weaker role gives
        // LICENSE_EXPIRED if the license has expired, and ACCESS_DENIED otherwise.
        if (role.compareTo(requiredRole) < 0) {
            ErrorCode code;
            if (role != Role.NONE) {
                code = licenseHolder.isLicenseExpired() ? ErrorCode.LICENSE_EXPIRED : ErrorCode.ACCESS_DENIED;
            } else {
                code = ErrorCode.ITEM_NOT_FOUND;
            }
            throw new WorkspaceServerException(code, "User %1 is not authorized to perform action %2 on item %3", user.getName(), operation, item.getId());
        }
        return role;
    }

    protected Role getRoleOfUser(User user, Item item, Role sufficientRole, boolean includeDeletedItems) {
        // Hidden items count as NONE unless deleted items are included; after this check, content
        // admin mode grants ADMIN.
        if (!item.isVisible() && !includeDeletedItems) {
            return Role.NONE;
        }
        if (isContentAdminMode()) {
            return Role.ADMIN;
        }
        Role externalRole = externalRole(user, item);
        // External guests and requests without valid tenants get only the external sharing role;
        // all others get the higher of that role and the membership role.
        if (user.isExternalGuestUser() || !hasValidTenants()) {
            return externalRole;
        } else {
            Role computedRole = computeRole(user, item, sufficientRole, includeDeletedItems);
            return externalRole.compareTo(computedRole) >= 0 ? externalRole : computedRole;
        }
    }

    private Role computeRole(User user, Item item, Role sufficientRole, boolean includeDeletedItems) {
        // If neither the item nor any ancestor has visible members, the loop reaches a null parent
        // and NONE is returned.
        Role computedRole = Role.NONE;
        Item currentItem = item;
        List<Membership> itemMembers = null;
        // Walk up to the nearest item that has visible members
        while (true) {
            if (currentItem == null) {
                return computedRole;
            } else {
                itemMembers = currentItem.getVisibleMembers();
                if (itemMembers.isEmpty()) {
                    currentItem = currentItem.getParent();
                } else {
                    break;
                }
            }
        }
        // A direct membership wins even over a stronger group role: direct READER together with
        // group EDITOR gives READER.
        for (Membership membership : itemMembers) {
            UserBase mUserBase = membership.getUserBase();
            if (!mUserBase.equals(user)) {
                continue;
            }
            computedRole = Role.getValue(membership.getRole());
            break;
        }
        if (computedRole == Role.NONE) {
            Set<UserGroup> memberOfAll = user.getMemberOfAll();
            Role bestGroupRole = Role.NONE;
            for (Membership membership : itemMembers) {
                UserBase mUserBase = membership.getUserBase();
                if (!mUserBase.isGroup()) {
                    continue;
                }
                UserGroup mGroup = (UserGroup) database.getSession().load(UserGroup.class, mUserBase.getId());

                // A group membership counts when the user is a direct member or the group is in
                // getMemberOfAll, and the highest role found is kept.
                if (!user.isMemberOf(mGroup) && !memberOfAll.contains(mGroup)) {
                    continue;
                }

                Role role = Role.getValue(membership.getRole());
                if (role.compareTo(bestGroupRole) <= 0) {
                    continue;
                }

                bestGroupRole = role;
                if (bestGroupRole.compareTo(sufficientRole) >= 0) {
                    break; // sufficient role reached
                }
            }
            computedRole = bestGroupRole;
        }
        // With an expired license, any role other than NONE is reduced to READER, ADMIN included.
        if (computedRole != Role.NONE && licenseHolder.isLicenseExpired()) {
            computedRole = Role.READER;
        }
        return computedRole;
    }

    /**
     * @param user to get role for.
     * @param item to search role on.
     * @return for the given item and the given user, computes his role on 
     *          this item, depending on external sharing.
     */
    private Role externalRole(User user, Item item) {
        // External sharing is considered only when the user being checked is the current user. Any
        // other user, or a missing sharing role, gives NONE.
        if (getCurrentUser().getId() == user.getId()) {
            Role computedRole = computeExternalSharing(item);
            if (computedRole != Role.NONE) {
                return computedRole;
            } else {
                // NONE will be returned anyway
                if (user.isExternalGuestUser()) {
                    return Role.NONE;
                }
            }
        }
        return Role.NONE;
    }
    
    @Override
    public boolean hasValidAuthorization(ApplicationType required) {
        // A missing authorization, or one not valid for the required application type, returns
        // false.
        Authorization authorization = getCurrentAuthorization();
        if ((authorization == null) || (!authorization.isValid(required))) {
            return false;
        }
        return true;
    }
    
    /**
     * Takes the owning page of the item and if there is one, it computes
     * the {@link Role} given by its external sharing.
     * 
     * @param item to search {@link Role} for.
     * @return particular {@link Role} given by external sharing, or
     *          {NONE} if external sharing is not configured
     */
    private Role computeExternalSharing(Item item){
        Item owningItem = item.getOwningItem();
        // Only an owning item of type Page is considered. Its sharing role applies only if the
        // current authorization can access that sharing for the current tenant.
        if (owningItem != null && owningItem.hasType("Page")) {
            ExternalSharing extSharing = owningItem.getExternalSharing();
            if (extSharing != null) {
                Authorization authorization = getCurrentAuthorization();
                if (authorization != null && authorization.canAccessExternally(extSharing, storage.getCurrent())) {
                    return extSharing.getRole();
                }
            }
        }
        return Role.NONE;
    }

    @Override
    public void checkAdminAuthorizationOfCurrentUser(AdminRole requestedRole) throws UnauthorizedException {
        boolean authorized;
        // A valid INIT authorization grants any requested admin role. Otherwise the current admin
        // role must rank at or above the requested one, and a null role is refused.
        if (hasValidAuthorization(ApplicationType.INIT)) {
            authorized = true;
        } else {
            AdminRole current = getAdminRoleOfCurrentUser();
            authorized = current == null ? false : current.compareTo(requestedRole) >= 0;
        }
        if (!authorized) {
            throw new AccessDeniedException("Insufficient administrator rights");
        }
    }
}
