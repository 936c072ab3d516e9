package com.dorrinia.workspace;

import com.dorrinia.workspace.directory.DirectoryGroup;
import com.dorrinia.workspace.directory.DirectoryService;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.directory.DirectoryUserBase;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.validation.Validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group type user.
 * Can have members of both User or UserGroup types.
 */
public class UserGroup extends UserBase {

    // These constants are used in criteria queries.
    public static final String GROUP_NAME = "groupName";
    public static final String EVERYONE_NAME = "Everyone";

    /**
     * Set of user group members.
     */
    private Set<UserBase> members = new HashSet<>();

    public static final int GROUP_NAME_MAX_LENGTH = 191;

    /**
     * Name of the group.
     */
    @Size(max = GROUP_NAME_MAX_LENGTH)
    @Pattern(regexp = "^ *[^@<> ][^@<>]*$")
    private String groupName;

    /**
     * {@inheritDoc}
     */
    @Override
    public UserGroup clone() {
        // The cast holds because super.clone() keeps the runtime class of this object.
        return (UserGroup) super.clone();
    }

    /**
     * @return Returns the members.
     */
    public Set<UserBase> getMembers() {
        return members;
    }

    /**
     * @param members The members to set.
     */
    public void setMembers(Set<UserBase> members) {
        this.members = members;
    }

    /**
     * @return Returns the groupName.
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @param groupName The groupName to set.
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     *  puts object from database to object cache
     */
    public void toLocalObject() {
        toLocalObject("Group");
    }

    /**
     * Used in API to sync clients' state with server's.
     * @return whole object in JSON form
     */
    @Override
    public JSONObject toJSON() {
        JSONObject jo = super.toJSON();
        try {
            jo.put(GROUP_NAME, getGroupName());
            // Null means no current user, and then the "youAreMember" key is left out entirely
            // rather than sent as false.
            Boolean youAreMember = containsCurrentUser();
            if (youAreMember != null) {
                jo.put("youAreMember", youAreMember);
            }
        } catch (JSONException ex) {
            // A failed put is only logged, so the caller may get a partly filled object.
            LogService.mainLogger().error(String.format("Failed to convert UserGroup object id=%d to JSON", getId()), ex);
        }
        return jo;
    }

    @Override
    public JSONObject toAdminJSON() {
        JSONObject jo = super.toAdminJSON();
        try {
            jo.put(GROUP_NAME, getGroupName());
        } catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Failed to convert UserGroup object id=%d to AdminJSON", getId()), ex);
        }
        return jo;
    }

    /**
     * Used in API to set object parameters, useful when creating/editing from client
     * @param jo
     * @throws JSONException
     */
    @Override
    public void fromJSON(JSONObject jo) throws JSONException {
        super.fromJSON(jo);
        // The name is changed only when the key is present, so a partial update keeps the existing
        // name.
        if (jo.has(GROUP_NAME)) {
            setGroupName(jo.getString(GROUP_NAME));
        }
    }

    /**
     * Gets set of recursively assigned members, that are of type User
     * @return member set
     */
    public Set<User> getMemberUsers() {
        Set<User> set = new HashSet<>();
        // Nested groups are flattened, and a user reached through several groups appears once
        // because the result is a set.
        getMemberUsersRecursively(set, this);
        return set;
    }

    /**
     * sub-method
     */
    private void getMemberUsersRecursively(Set<User> set, UserGroup ug) {
        // There is no guard against a group that contains itself, directly or indirectly, so such
        // a cycle would recurse until the stack overflows.
        for (UserBase ub: ug.getMembers()) {
            if (ub instanceof UserGroup) {
                getMemberUsersRecursively(set, (UserGroup) ub);
            } else {
                // Every member that is not a UserGroup is cast to User, so any other UserBase
                // subtype here throws ClassCastException.
                set.add((User) ub);
            }
        }
    }

    /**
     * Check if the current user is a member (also indirect, recursively) of this user group
     * @return true if current user is a member of the user group, null if there is no current user
     */
    public Boolean containsCurrentUser() {
        User currentUser = ApplicationServiceProvider.getInstance(RequestContext.class).getCurrentUser();

        if (currentUser != null) {
            // Membership may be indirect, through nested groups.
            return currentUser.isMemberOf(this);
        }
        return null;
    }

    @Override
    public Type getType() {
        return Type.GROUP;
    }

    @Override
    public String getFullName() {
        return getGroupName();
    }

    @Override
    public String getPrincipalName() {
        return getGroupName();
    }

    @Override
    public String getName() {
        return getGroupName();
    }

    public static UserGroup getEveryoneGroup() {
        Session session = ApplicationServiceProvider.getDatabase().getSession();
        Criteria criteria = session.createCriteria(UserGroup.class);
        criteria.add(Restrictions.eq(GROUP_NAME, EVERYONE_NAME));
        // Groups named Everyone that come from a directory domain carry a domainName, so this
        // filter keeps uniqueResult to the single local group.
        criteria.add(Restrictions.isNull("domainName")); // we need only standard Everyone group
        return (UserGroup) criteria.uniqueResult();
    }

    public boolean isEveryoneGroup() {
        // This must match the query in getEveryoneGroup: the name is compared case-sensitively and
        // the domain must be null.
        return EVERYONE_NAME.equals(getGroupName()) && getDomainName() == null;
    }

    public static UserGroup importFromDirectory(String directoryUuid, String domainName) {
        DirectoryServiceManager manager = ApplicationServiceProvider.getInstance(DirectoryServiceManager.class);
        DirectoryService directoryServer = manager.get();

        // Import happens only when the configured directory serves the requested domain; any other
        // domain yields null.
        if (directoryServer != null && directoryServer.getDomainName().equals(domainName)) {
            DirectoryGroup dirGroup = directoryServer.findGroupByUuid(directoryUuid, false);
            if (dirGroup == null) {
                return null;
            }
            UserGroup importedGroup = null;
            try {
                importedGroup = UserGroup.createFromDirectory(dirGroup);
            } catch (WorkspaceServerException ex) {
                // A failed import is logged and returns null, just like a group that was not
                // found.
                LogService.mainLogger().error(String.format("Cannot import group with guid=%s", directoryUuid), ex);
            }
            return importedGroup;
        }

        return null;
    }

    public static UserGroup createFromDirectory(DirectoryGroup dirGroup) throws WorkspaceServerException {
        // reuse an existing group with the same name, undeleting it
        Criteria criteria = ApplicationServiceProvider.getDatabase().getSession().createCriteria(UserGroup.class);
        // The match ignores case, so "Sales" reuses an existing "sales" group.
        criteria.add(Restrictions.eq("groupName", dirGroup.getGroupName()).ignoreCase());
        List<UserGroup> list = criteria.list();
        UserGroup group;
        if (!list.isEmpty()) {
            // When several groups match, the first one in query order is reused.
            group = list.get(0);
            group.setDeleted(false);
        } else {
            group = new UserGroup();
            // Newly created directory groups start with no admin role, while a reused group keeps
            // its role.
            group.setAdminRoleEnum(AdminRole.NONE);
        }
        // The directory data overwrites the name, so a reused group takes the directory's
        // capitalisation.
        group.updateFromDirectory(dirGroup);

        // Validation runs before create, so a directory name that breaks the @Size or @Pattern
        // rules is never stored.
        Validator.validate(group);
        UserGroup.create(group);

        return group;
    }

    @Override
    public void updateFromDirectory(DirectoryUserBase base) {
        DirectoryGroup directoryGroup = (DirectoryGroup) base;
        this.setDescription(directoryGroup.getDescription());
        this.setGroupName(directoryGroup.getGroupName());
        this.setDirectoryDN(directoryGroup.getDn());
        this.setDirectoryUuid(directoryGroup.getDirectoryUuid());
        this.setDomainName(directoryGroup.getDomainName());
    }

    public static List<UserGroup> getByName(String groupName) {
        // The true flag is passed through to getObjectsByFieldValue unchanged.
        return getObjectsByFieldValue(UserGroup.class, GROUP_NAME, groupName, true);
    }
}
