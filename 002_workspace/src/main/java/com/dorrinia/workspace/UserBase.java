/*
 * Shared base for users and groups holding identity, directory links, admin role and content-admin
 * flags, group membership and JSON conversion, with persistence through the Hibernate session from
 * ApplicationServiceProvider. Direct membership comes from the named query MemberOfQuery;
 * getMemberOfAll expands it transitively and caches the result on the instance, and the admin role
 * and content-admin checks combine the object's own value with every group in that set. Subclasses
 * supply the type, names and directory update, and extend the JSON methods by calling these first
 * and adding their own keys. Static helpers save new rows and find rows by field value while
 * setting the not-deleted session filter.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.directory.DirectoryUserBase;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.ComparatorUtils;
import com.dorrinia.workspace.utils.StringUtils;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.validation.constraints.Size;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class of User and Group classes
 */
public abstract class UserBase implements Cloneable {

    /**
     * One or more dot-separated runs of letters, digits, hyphen and underscore: "ann.lee" and
     * "a-b_c" match, while ".ann", "ann." and "ann..lee" do not.
     */
    public static final String USER_NAME_REGEXP = "^[-a-zA-Z0-9_]+(\\.[-a-zA-Z0-9_]+)*$";
    /**
     * The local part is dot-separated runs from a wider character set, and the domain part is
     * dot-separated runs of letters, digits, hyphen and underscore; a domain without a dot, as in
     * "x.y@z", still matches.
     */
    public static final String USER_EMAIL_REGEXP = "^[-a-zA-Z0-9_!=\\+&'\\?\\^\\{\\}~]+(\\.[-a-zA-Z0-9_!=\\+&'\\?\\^\\{\\}~]+)*@[-a-zA-Z0-9_]+(\\.[-a-zA-Z0-9_]+)*$";
    /**
     * Optional leading spaces, then a first character that is not a space or one of @ < >, then
     * any text without @ < >: "  Ann Lee" matches, while "   " and "Ann <a>" do not.
     */
    public static final String USER_FULL_NAME_REGEXP = "^ *[^@<> ][^@<>]*$";

    /**
     * Name of the Hibernate filter that hides deleted rows; several methods switch it on or off on
     * the shared session.
     */
    public static final String FILTER_NOT_DELETED = "notDeletedObjects";

    public static final String ADMIN_ROLE = "adminRole";
    public static final String CONTENT_ADMIN = "isContentAdmin";
    public static final String DESCRIPTION = "description";
    public static final String EMAIL_ADDRESS = "emailAddress";
    public static final String ENABLED = "enabled";

    public enum Type {

        GROUP("group"),
        USER("user");
        String str;

        Type(String str) {
            this.str = str;
        }

        @Override
        public String toString() {
            return str;
        }
    }

    private Long id;

    @Size(max = 255)
    private String description;
    private String directoryUuid;
    private String directoryDN;

    @Size(max = 255)
    private String emailAddress;

// <editor-fold defaultstate="collapsed" desc="Boolean fields need to implicit set attributes properly after creation">
    private boolean deleted = false;
    private boolean enabled = true;
    /**
     * The role is kept as the enum's string form; getAdminRoleEnum converts it back with
     * AdminRole.getValue and setAdminRoleEnum writes it.
     */
    private String adminRole = AdminRole.NONE.toString();
// </editor-fold>

    @Size(max = 255)
    private String domainName;
    /**
     * Cache for getMemberOfAll; null means not yet computed. Once filled, it is reused for the
     * rest of this object's life.
     */
    private Set<UserGroup> memberOfAllSet = null;
    private boolean contentAdmin = false;

    @Override
    public UserBase clone() {
        try {
            // The class implements Cloneable, so Object.clone does not throw here; the result is a
            // shallow copy.
            return (UserBase) super.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }

    public abstract Type getType();

    public abstract String getFullName();

    public abstract String getName();

    /**
     * Formatted identifier
     *
     * @return
     */
    public abstract String getPrincipalName();

    public String getDirectoryDN() {
        return directoryDN;
    }

    public void setDirectoryDN(String directoryDN) {
        this.directoryDN = directoryDN;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAdminRole() {
        return adminRole;
    }

    private void setAdminRole(String adminRole) {
        this.adminRole = adminRole;
    }

    public AdminRole getAdminRoleEnum() {
        return AdminRole.getValue(getAdminRole());
    }

    public void setAdminRoleEnum(AdminRole adminRole) {
        this.setAdminRole(adminRole.toString());
    }

    public AdminRole getEffectiveAdminRole() {
        // Starts from the object's own role and raises it to the highest role among all transitive
        // groups, where higher means later in AdminRole's declaration order, as enum compareTo
        // uses ordinals. It stops as soon as FULL_ADMIN is reached: own NONE with groups whose
        // roles are NONE and FULL_ADMIN gives FULL_ADMIN.
        AdminRole effectiveAdminRole = getAdminRoleEnum();

        if (effectiveAdminRole == AdminRole.FULL_ADMIN) {
            return effectiveAdminRole;
        }

        for (UserGroup userGroup : getMemberOfAll()) {
            //User with lower admin role than current effective can't
            //have higher admin rights than the role provided by its group
            AdminRole groupAdminRole = userGroup.getAdminRoleEnum();
            if (groupAdminRole.compareTo(effectiveAdminRole) > 0) {
                effectiveAdminRole = groupAdminRole;
                if (effectiveAdminRole == AdminRole.FULL_ADMIN) {
                    return effectiveAdminRole;
                }
            }
        }

        return effectiveAdminRole;
    }

    public boolean isAuthorizedForAdminRole(AdminRole adminRole) {
        // True when the object's own role or any transitive group's role is at or after the
        // requested role in AdminRole's declaration order; each role is compared on its own.
        if (getAdminRoleEnum().compareTo(adminRole) >= 0) {
            return true;
        }

        for (UserGroup userGroup : this.getMemberOfAll()) {
            if (userGroup.getAdminRoleEnum().compareTo(adminRole) >= 0) {
                return true;
            }
        }

        return false;
    }

    public boolean isContentAdmin() {
        return contentAdmin;
    }

    public void setContentAdmin(boolean contentAdmin) {
        this.contentAdmin = contentAdmin;
    }

    public boolean isEffectiveContentAdmin() {
        // True if the object's own flag or the flag of any group in the transitive set is set.
        if (isContentAdmin()) {
            return true;
        }
        Set<UserGroup> groups = getMemberOfAll();
        for (UserGroup group : groups) {
            if (group.isContentAdmin()) {
                return true;
            }
        }
        return false;
    }

    public String getDirectoryUuid() {
        return directoryUuid;
    }

    public void setDirectoryUuid(String directoryUuid) {
        this.directoryUuid = directoryUuid;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    /**
     * Returns a set of groups in which the user is directly a member.
     *
     * @return direct memberships of the user
     */
    public Set<UserGroup> getMemberOf() {
        // Binds this object as "userbase" in MemberOfQuery and copies the rows into a new set on
        // every call; nothing here is cached.
        Session session = ApplicationServiceProvider.getDatabase().getSession();

        Query query = session.getNamedQuery("MemberOfQuery");
        query.setEntity("userbase", this);

        return new HashSet<UserGroup>(query.list());
    }

    public Set<UserGroup> getMemberOfAll() {
        // Builds the transitive closure: the direct groups plus every group they belong to, each
        // group using its own cache. A user in A where A is in B gives {A, B}.
        if (memberOfAllSet == null) {
            memberOfAllSet = new HashSet<UserGroup>();

            Set<UserGroup> memberOf = getMemberOf();
            memberOfAllSet.addAll(memberOf);

            for (UserGroup userGroup : getMemberOf()) {
                memberOfAllSet.addAll(userGroup.getMemberOfAll());
            }
        }

        return memberOfAllSet;
    }

    public boolean isMemberOf(UserGroup userGroup) {
        // The everyone group always answers true. Otherwise direct groups are checked, then each
        // direct group is asked recursively, querying the database at each level instead of using
        // the cached set.
        if (userGroup.isEveryoneGroup()) {
            return true;
        }
        Set<UserGroup> memberGroups = this.getMemberOf();

        if (memberGroups.contains(userGroup)) {
            return true;
        } else {
            for (UserGroup mGroup : memberGroups) {
                if (mGroup.isMemberOf(userGroup)) {
                    return true;
                }
            }
        }

        return false;
    }

    public Set<Long> getMemberOfAllIds() {
        // A TreeSet returns the group ids sorted ascending without duplicates.
        Set<Long> ids = new TreeSet<Long>();

        for (UserGroup userGroup : this.getMemberOfAll()) {
            ids.add(userGroup.getId());
        }

        return ids;
    }

    public void setLocalProperties(UserBase userBase) {
        // Copies only the admin role, content-admin flag and description, by direct field access.
        this.adminRole = userBase.adminRole;
        this.contentAdmin = userBase.contentAdmin;
        this.description = userBase.description;
    }

    protected void toLocalObject(String objectType) {
        // Clearing the domain makes isRemote false; afterwards the object is removed from the
        // members of each direct parent group that is remote, and each removal is logged with
        // objectType as the label, while local groups keep it.
        setDirectoryDN(null);
        setDirectoryUuid(null);
        setDomainName(null);

        for (UserGroup parent : getMemberOf()) {
            if (parent.isRemote()) {
                parent.getMembers().remove(this);
                LogService.configLogger().info(String.format("%s %s (id=%d) removed from group %s",
                    objectType, getName(), this.getId(), parent.getName()));
            }
        }
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();

        try {
            // A JSONException is logged and the partly filled object is still returned; subclasses
            // add their keys after this call.
            jo.put("id", getId());
            jo.put("type", getType());
            jo.put(DESCRIPTION, getDescription());
            jo.put("dashifiedName", getDashifiedName());
        } catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Failed to convert UserBase object id=%d to JSON", getId()), ex);
        }

        return jo;
    }

    public JSONObject toSimpleJSON() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("id", getId());
            jo.put("type", getType());
            jo.put("fullName", getFullName());
        } catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Failed to convert UserBase object id=%d to SimpleJSON", getId()), ex);
        }

        return jo;
    }

    public JSONObject toAdminJSON() {
        JSONObject jo = new JSONObject();

        try {
            jo.put("id", getId());
            jo.put("type", getType());
            jo.put(DESCRIPTION, getDescription());
            jo.put(ADMIN_ROLE, getAdminRoleEnum());
            jo.put("domainName", getDomainName());
            jo.put("directoryUuid", getDirectoryUuid());
            jo.put(CONTENT_ADMIN, isContentAdmin());
        } catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Failed to convert UserBase object id=%d to AdminJSON", getId()), ex);
        }

        return jo;
    }

    public void fromJSON(JSONObject jo) throws JSONException {
        // Only keys present in the object are applied; the role text is converted with
        // AdminRole.getValue.
        if (jo.has(ADMIN_ROLE)) {
            setAdminRoleEnum(AdminRole.getValue(jo.getString(ADMIN_ROLE)));
        }

        if (jo.has(CONTENT_ADMIN)) {
            setContentAdmin(jo.getBoolean(CONTENT_ADMIN));
        }

        if (jo.has(DESCRIPTION)) {
            setDescription(jo.getString(DESCRIPTION));
        }
    }

    public boolean isUser() {
        return getType() == Type.USER ? true : false;
    }

    public boolean isGroup() {
        return getType() == Type.GROUP ? true : false;
    }

    public boolean isRemote() {
        // A non-null domain name marks an object that comes from a directory.
        return domainName != null;
    }

    /**
     * Returns the full name converted by StringUtils.dashify.
     *
     * @return simplified string
     */
    public String getDashifiedName() {
        return StringUtils.dashify(getFullName());
    }

    // todo: it is strange that there are some static methods in this abstract class.
    // Method that creates user or group should not be located here.
    public static void create(UserBase base) {
        // Saves through the current session without validation; createFromDirectory validates
        // before calling it.
        Session session = ApplicationServiceProvider.getDatabase().getSession();
        session.save(base);
    }

    /**
     * Updates information about user or user group.
     *
     * @param base user or group to update from
     */
    public abstract void updateFromDirectory(DirectoryUserBase base);

    /**
     * Passes the item permissions of this user to a different user which takes over the rights.
     * Where the target already has a right to an item, the higher of both roles is kept.
     *
     * @param targetUser user (group) which will receive user's permissions
     */
    public void transferRightsTo(UserBase targetUser) {
        Session session = ApplicationServiceProvider.getDatabase().getSession();

        // The visibleItems filter is switched off so memberships on items hidden from normal
        // queries are transferred too; it stays off on the session afterwards.
        session.disableFilter("visibleItems");
        Criteria criteria = session.createCriteria(Membership.class);
        criteria.add(Restrictions.eq("userBase", this));
        List<Membership> memberships = criteria.list();

        for (Membership membership : memberships) {
            // A key object holding only the item and the target lets session.get find the target's
            // existing membership for the same item.
            Membership compositeKey = new Membership();
            compositeKey.setItem(membership.getItem());
            compositeKey.setUserBase(targetUser);

            Membership targetUserRights = (Membership) session.get(Membership.class, compositeKey);
            if (targetUserRights == null) {
                // When the target has no right to the item, a new membership copies the source's
                // role.
                Membership newMembership = new Membership(membership.getItem(), targetUser, membership.getRole());
                session.save(newMembership);
            } else {
                // user already has some right to the item, setting higher one
                Role role = Role.getValue(membership.getRole());
                Role targetUserRole = Role.getValue(targetUserRights.getRole());
                // Otherwise the target keeps the higher role by Role order, so a higher source
                // role replaces a lower target role. The source memberships stay in place.
                if (role.compareTo(targetUserRole) > 0) {
                    targetUserRights.setRole(membership.getRole());
                }
            }
        }
    }

    public Comparator getComparator(String columnName, int direction, String language) {
        Comparator comp;
        // The JSON key "isContentAdmin" is mapped to the property name "contentAdmin" for sorting.
        if (CONTENT_ADMIN.equals(columnName)) {
            comp = ComparatorUtils.createPropertyComparator(
                    "contentAdmin", direction);
        } else if (ADMIN_ROLE.equals(columnName)) {
            comp = ComparatorUtils.createPropertyComparator(
                    columnName, direction, AdminRole.NONE);
        } else if ("type".equals(columnName)) {
            comp = ComparatorUtils.createPropertyComparator(
                    columnName, direction);
        } else {
            comp = ComparatorUtils.createLocalizedStringComparator(
                    columnName, direction, language);
        }
        return comp;
    }

    public static <T> List<T> getObjectsByFieldValue(Class<T> objClass, String fieldName, String fieldValue, boolean includeDeleted) {
        Session session = ApplicationServiceProvider.getDatabase().getSession();
        // True disables the not-deleted filter and false enables it; the chosen state stays on the
        // session after return. The field match ignores case.
        if (includeDeleted) {
            session.disableFilter(UserBase.FILTER_NOT_DELETED);
        } else {
            session.enableFilter(UserBase.FILTER_NOT_DELETED);
        }
        Criteria criteria = session.createCriteria(objClass);
        criteria.add(Restrictions.eq(fieldName, fieldValue).ignoreCase());
        List<T> list = criteria.list();
        return list;
    }

    @Override
    public int hashCode() {
        // The hash uses only the id: 53 * 7 + id.hashCode(), so id 5 gives 376 and a null id gives
        // 371.
        int hash = 7;
        hash = 53 * hash + (this.getId() != null ? this.getId().hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        final UserBase other = (UserBase) obj;
        // Equality depends only on the id, so a User and a UserGroup sharing an id are equal, and
        // the reference test makes two objects with null ids equal.
        if (this.getId() != other.getId() && (this.getId() == null || !this.getId().equals(other.getId()))) {
            return false;
        }
        return true;
    }
}
