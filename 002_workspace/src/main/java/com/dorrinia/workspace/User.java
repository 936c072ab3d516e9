/*
 * Represents a local or directory-backed user account that is stored through the Hibernate session
 * from ApplicationServiceProvider, adding a user name, full name, hashed password, JSON settings
 * strings and a favorites set to UserBase. Settings and admin settings are kept as raw JSON text
 * and parsed again on every read by getSettingsJSON and getAdminSettingsJSON, which fall back to
 * an empty object, so the typed getters built on them do not fail on bad JSON. Directory import
 * runs importFromDirectory, then createFromDirectory, which applies updateFromDirectory,
 * validates, and saves only new accounts. The external guest account is recognised by a fixed
 * combination of user name prefix, password, full name, null domain and deleted flag, used both to
 * query it and to stop a directory import from overwriting it.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.directory.DirectoryService;
import com.dorrinia.workspace.directory.DirectoryServiceManager;
import com.dorrinia.workspace.directory.DirectoryUser;
import com.dorrinia.workspace.directory.DirectoryUserBase;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.ComparatorUtils;
import com.dorrinia.workspace.validation.ValidUsername;
import com.dorrinia.workspace.validation.Validator;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.json.JSONException;
import org.json.JSONObject;

public class User extends UserBase {

    public static final String FULL_NAME = "fullName";
    public static final String PASSWORD = "password";
    public static final String USER_NAME = "userName";

    public static final String PASSWORD_PLACEHOLDER = "*****";
    /**
     * These three values, together with a null domain and deleted set to true, form the signature
     * that both getExternalGuestUser queries and isExternalGuestUser checks, so changing one of
     * them changes both.
     */
    public static final String EXTERNAL_GUEST_PASSWORD_RAW = "";
    public static final String EXTERNAL_GUEST_FULLNAME = "Guest";
    public static final String EXTERNAL_GUEST_USERNAME_PREFIX = "externalguest";

    public static final int USER_NAME_MAX_LENGTH = 191;

    @Size(max = USER_NAME_MAX_LENGTH)
    @ValidUsername
    private String userName;

    /**
     * Full names are at most 255 characters and must match USER_FULL_NAME_REGEXP, so "Ann Lee"
     * passes while "Ann <a>" fails.
     */
    @Size(max = 255)
    @Pattern(regexp = USER_FULL_NAME_REGEXP)
    private String fullName;
    /**
     * Holds JSON text, not an object; a new instance starts from the text of
     * Settings.defaultSettings, so both flags read as true until the settings are replaced.
     */
    private String settings = Settings.defaultSettings.toString();
    private String adminSettings;

    // in database password is hashed
    @Size(max = 255)
    private String password;

    /**
     * Starts as an empty HashSet so addDefaultFavorites can add to it on a fresh user;
     * setFavorites may replace the whole set.
     */
    private Set<Item> favorites = new HashSet<Item>();

    /**
     * Settings JSON options and default values.
     */
    public static class Settings {
        public static final String ACTIVITY_EMAIL_NOTIFICATIONS = "activityEmailNotifications";
        public static final String ALLOW_PASSWORD_CHANGE = "allowPasswordChange";

        /**
         * Built once when the class loads; the settings field initializer reads its toString, so
         * its contents at construction time decide a new user's starting settings.
         */
        public static JSONObject defaultSettings;

        static {
            try {
                defaultSettings = new JSONObject()
                        .put(ACTIVITY_EMAIL_NOTIFICATIONS, true)
                        .put(ALLOW_PASSWORD_CHANGE, true);
            } catch (JSONException ex) {
                //okay
            }
        }
    }

    @Override
    public User clone() {
        // Object.clone makes a shallow copy, so the favorites set and the cached group set from
        // UserBase are shared between the copy and the original.
        return (User)super.clone();
    }

    @Override
    public Type getType() {
        return UserBase.Type.USER;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * Returns user settings in JSON format.
     *
     * @return user settings in JSON format
     */
    public String getSettings() {
        return settings;
    }

    /**
     * Sets user settings in JSON format.
     *
     * @param settings user settings in JSON format
     */
    public void setSettings(String settings) {
        this.settings = settings;
    }


    public String getAdminSettings() {
        return adminSettings;
    }

    public void setAdminSettings(String settings) {
        this.adminSettings = settings;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns set of favorites.
     *
     * @return set of favorites
     */
    public Set<Item> getFavorites() {
        return favorites;
    }

    protected void setFavorites(Set<Item> favorites) {
        this.favorites = favorites;
    }

    /**
     * Adds all visible user-has-access default favorites to this user.
     */
    public void addDefaultFavorites() {
        // Loads every DefaultFavorite row through the current session; each item that is visible
        // and passes READ authorization for this user is added, and one whose check throws
        // WorkspaceServerException is skipped without stopping the loop.
        Session session = ApplicationServiceProvider.getDatabase().getSession();
        List<DefaultFavorite> defaultFavorites = session.createCriteria(DefaultFavorite.class).list();
        for (DefaultFavorite defaultFavorite : defaultFavorites) {
            try {
                Item item = defaultFavorite.getItem();
                if (item.isVisible()) {
                    item.checkAuthorization(this, Operation.READ);
                    getFavorites().add(item);
                }
            } catch (WorkspaceServerException ex) {
                //okay
            }
        }
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        // Names are stored lower-cased with the default locale, so "AnnLee" becomes "annlee"; a
        // null argument throws NullPointerException from toLowerCase. Name lookups in this class
        // compare ignoring case.
        this.userName = userName.toLowerCase();
    }

    public JSONObject getSettingsJSON() {
        // Starts from an empty object, so null or unparsable settings yield an empty object
        // instead of null; a parse failure is logged with the user id. Each call returns a fresh
        // object, so edits to it are kept only if written back with setSettings, as fromJSON does.
        JSONObject rv = new JSONObject();
        if (getSettings() != null) {
            try {
                rv = new JSONObject(getSettings());
            } catch (JSONException ex) {
                LogService.mainLogger().error(String.format("Cannot parse settings JSON of user id=%d", getId()), ex);
            }
        }
        return rv;
    }

    public boolean isAllowPasswordChange() {
        return canChangePassword();
    }

    public boolean canChangePassword() {
        // In cloud mode every user may change the password. Otherwise the allowPasswordChange
        // setting and PasswordChecker.isLocalPassword on the stored password must both hold; a
        // missing key counts as false, so settings of "{}" give false even though the defaults are
        // true.
        if (ApplicationServiceProvider.isCloud()) {
            return true;
        }
        return getSettingsJSON().optBoolean(Settings.ALLOW_PASSWORD_CHANGE, false) &&
            PasswordChecker.isLocalPassword(getPassword());
    }

    public String getLanguage() {
        return getSettingsJSON().optString("language", "");
    }

    public String getAdminLanguage() {
        try {
            // Reads admin.language from the admin settings; any failure, such as a missing "admin"
            // object, a missing key or unparsable text, returns an empty string.
            return getAdminSettingsJSON().getJSONObject("admin").getString("language");
        } catch (Exception e) {
            return "";
        }
    }

    public JSONObject getAdminSettingsJSON() {
        JSONObject rv = new JSONObject();
        if (getAdminSettings() != null) {
            try {
                rv = new JSONObject(getAdminSettings());
            } catch (JSONException ex) {
                LogService.mainLogger().error(String.format("Cannot parse admin settings JSON of user id=%d", getId()), ex);
            }
        }
        return rv;
    }

    public TimeZone getTimeZone() {
        // Expects a nested object like {"timezone":{"id":...}}; returns null when there is no
        // timezone object or it lacks an id. An id that Java does not recognise is passed to
        // TimeZone.getTimeZone, which returns GMT instead of failing.
        JSONObject timezone = getSettingsJSON().optJSONObject("timezone");
        if (timezone == null) {
            return null;
        }
        TimeZone tz = null;
        try {
            tz = TimeZone.getTimeZone(timezone.getString("id"));
        } catch (JSONException ex) {
            //okay
        }
        return tz;
    }

    public void setLocalProperties(User user) {
        // Copies the locally managed data from another user: the base admin role, content-admin
        // flag and description, then full name, password, email and both settings strings; user
        // name, domain and directory identifiers stay as they are.
        super.setLocalProperties(user);
        this.fullName = user.fullName;
        this.password = user.password;
        this.setEmailAddress(user.getEmailAddress());
        this.settings = user.settings;
        this.adminSettings = user.adminSettings;
    }

    public void toLocalObject() {
        // Detaches this user from the directory through the base method, which uses "User" as the
        // label in its log lines.
        toLocalObject("User");
    }

    @Override
    public JSONObject toJSON() {
        JSONObject rv = super.toJSON();
        try {
            // Public JSON adds only name, full name and email; password and settings are left out.
            rv.put(USER_NAME, getUserName());
            rv.put(FULL_NAME, getFullName());
            rv.put(EMAIL_ADDRESS, getEmailAddress());
        } catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Failed to convert User object id=%d to JSON", getId()), ex);
        }
        return rv;
    }

    @Override
    public JSONObject toAdminJSON() {
        JSONObject rv = super.toAdminJSON();
        try {
            rv.put(USER_NAME, getUserName());
            rv.put(FULL_NAME, getFullName());
            // Local accounts show "local" as their domain in admin output in place of the null
            // written by the base method.
            if (getDomainName() == null) {
                rv.put("domainName", "local");
            }
            rv.put(EMAIL_ADDRESS, getEmailAddress());
            rv.put(ENABLED, isEnabled());
            // Reports the stored flag, with false for a missing key; unlike canChangePassword it
            // ignores cloud mode and the local password check.
            rv.put(Settings.ALLOW_PASSWORD_CHANGE, getSettingsJSON().optBoolean(Settings.ALLOW_PASSWORD_CHANGE, false));
        } catch (JSONException ex) {
            LogService.mainLogger().error(String.format("Failed to convert User object id=%d to AdminJSON", getId()), ex);
        }
        return rv;
    }

    @Override
    public void fromJSON(JSONObject jo) throws JSONException {
        // Each field changes only when its key is present, so a partial object updates just the
        // fields it names.
        super.fromJSON(jo);
        if (jo.has(USER_NAME)) {
            setUserName(jo.getString(USER_NAME));
        }
        if (jo.has(FULL_NAME)) {
            setFullName(jo.getString(FULL_NAME));
        }
        if (jo.has(PASSWORD)) {
            // The incoming password is hashed by PasswordChecker before it is stored, so the plain
            // value is never kept in the field.
            setPassword(PasswordChecker.hashPassword(jo.getString(PASSWORD)));
        }
        if (jo.has(Settings.ALLOW_PASSWORD_CHANGE)) {
            // Merges the flag into the existing settings so other keys survive; if the stored text
            // cannot be parsed, the rewrite starts from an empty object.
            JSONObject settingsJSON = getSettingsJSON();
            settingsJSON.put(Settings.ALLOW_PASSWORD_CHANGE, jo.getBoolean(Settings.ALLOW_PASSWORD_CHANGE));
            setSettings(settingsJSON.toString());
        }
        if (jo.has(EMAIL_ADDRESS)) {
            setEmailAddress(jo.getString(EMAIL_ADDRESS));
        }
        if (jo.has(ENABLED)) {
            setEnabled(jo.getBoolean(ENABLED));
        }
    }

    /**
     * Creates User object from directory if the user with given domain and uuid exists.
     *
     * @param directoryUuid directory unique identifier
     * @param domain domain name
     * @return created User object
     */
    public static User importFromDirectory(String directoryUuid, String domain) {
        // Returns null when no directory service is configured, its domain differs from the
        // requested one by exact string comparison, the UUID is not found, or createFromDirectory
        // throws, which is logged with the UUID.
        DirectoryServiceManager manager = ApplicationServiceProvider.getInstance(DirectoryServiceManager.class);
        DirectoryService directoryServer = manager.get();
        if (directoryServer != null && directoryServer.getDomainName().equals(domain)) {
            DirectoryUser dirUser = directoryServer.findUserByUuid(directoryUuid, false);
            if (dirUser != null) {
                User importedUser = null;
                try {
                    importedUser = User.createFromDirectory(dirUser);
                } catch (WorkspaceServerException ex) {
                    LogService.mainLogger().error(String.format("Cannot import user with guid=%s", directoryUuid), ex);
                }
                return importedUser;
            }
        }
        return null;
    }

    /**
     * Creates user from directory information.<br>
     * If the user with given userName already exists, that user is updated from the directory
     * and returned.
     *
     * @param dirUser DirectoryUser object
     * @return created or updated User object
     * @throws WorkspaceServerException if the existing user is the external guest user
     */
    public static User createFromDirectory(DirectoryUser dirUser) throws WorkspaceServerException {
        Criteria criteria = ApplicationServiceProvider.getDatabase().getSession().createCriteria(User.class);
        // Matches the directory name ignoring case; whether deleted rows are found depends on the
        // not-deleted filter state currently set on the session.
        criteria.add(Restrictions.eq(USER_NAME, dirUser.getUserName()).ignoreCase());
        List<User> list = criteria.list();
        User newUser;
        if (!list.isEmpty()) {
            newUser = list.get(0);
            // The guest check runs before updateFromDirectory, so a matching guest row is never
            // modified.
            if (newUser.isExternalGuestUser()) {
                // prevent external guest user to be overwitten by user coming from remote directory
                throw new WorkspaceServerException(ErrorCode.ALREADY_EXISTS, "Cannot overwrite external guest user");
            } else {
                // An existing account with the same name, possibly deleted, is revived and merged
                // instead of creating a second row.
                newUser.setDeleted(false);
            }
        } else {
            newUser = new User();
            newUser.setAdminRoleEnum(AdminRole.NONE);
        }
        newUser.updateFromDirectory(dirUser);
        // The password is replaced by a fixed marker value, for merged accounts as well as new
        // ones.
        newUser.setPassword("LDAP:");
        // Validation runs on the fully updated object, before create is called for a new account.
        Validator.validate(newUser);
        // Only new users are saved with create and given default favorites; a merged user is only
        // logged here.
        if (list.isEmpty()) {
            create(newUser);
            newUser.addDefaultFavorites();
        } else {
            LogService.configLog(String.format("user %s (id=%d) merged", newUser.getUserName(), newUser.getId()));
        }
        return newUser;
    }

    @Override
    public String getPrincipalName() {
        // Appends the domain for directory users, so user "anna" in domain "east" gives
        // "anna@east"; a local user gives just "anna".
        StringBuilder principalName = new StringBuilder(getUserName());
        if (getDomainName() != null) {
            principalName.append("@").append(getDomainName());
        }
        return principalName.toString();
    }

    @Override
    public String getName() {
        return getUserName();
    }

    @Override
    public void updateFromDirectory(DirectoryUserBase base) {
        // The argument must be a DirectoryUser, since the cast throws ClassCastException for any
        // other DirectoryUserBase. setUserName runs last and lower-cases the directory name.
        DirectoryUser directoryUser = (DirectoryUser)base;
        setDescription(directoryUser.getDescription());
        setEmailAddress(directoryUser.getEmailAddress());
        setDirectoryDN(directoryUser.getDn());
        setDomainName(directoryUser.getDomainName());
        setDirectoryUuid(directoryUser.getDirectoryUuid());
        setFullName(directoryUser.getFullName());
        setUserName(directoryUser.getUserName());
    }

    @Override
    public Comparator getComparator(String columnName, int direction, String language) {
        Comparator comp;
        // These two columns are compared by property value; every other column is handled by
        // UserBase.
        if (Settings.ALLOW_PASSWORD_CHANGE.equals(columnName) || ENABLED.equals(columnName)) {
            comp = ComparatorUtils.createPropertyComparator(columnName, direction);
        } else {
            comp = super.getComparator(columnName, direction, language);
        }
        return comp;
    }

    public static List<User> getByName(String userName) {
        // Case-insensitive lookup that includes deleted rows, so the result can contain deleted
        // accounts and the external guest.
        return getObjectsByFieldValue(User.class, USER_NAME, userName, true);
    }

    public static User getExternalGuestUser() {
        Session session = ApplicationServiceProvider.getDatabase().getSession();
        // The guest is stored as deleted, so the not-deleted filter is switched off for this query
        // and switched on again afterwards, whatever its earlier state. uniqueResult returns null
        // when nothing matches and throws when more than one row matches.
        session.disableFilter(FILTER_NOT_DELETED);
        Criteria criteria = session.createCriteria(User.class);
        criteria.add(Restrictions.like(USER_NAME, EXTERNAL_GUEST_USERNAME_PREFIX, MatchMode.START));
        criteria.add(Restrictions.isNull("domainName"));
        criteria.add(Restrictions.eq(PASSWORD, EXTERNAL_GUEST_PASSWORD_RAW));
        criteria.add(Restrictions.eq(FULL_NAME, EXTERNAL_GUEST_FULLNAME));
        criteria.add(Restrictions.eq("deleted", true));
        User externalGuestUser = (User) criteria.uniqueResult();
        session.enableFilter(FILTER_NOT_DELETED);
        return externalGuestUser;
    }

    public boolean isExternalGuestUser() {
        // Checks in memory the same six conditions that getExternalGuestUser queries; the name
        // must start with the prefix, as in "externalguest42".
        return EXTERNAL_GUEST_FULLNAME.equals(getFullName()) &&
            EXTERNAL_GUEST_PASSWORD_RAW.equals(getPassword()) &&
            getUserName() != null &&
            getUserName().startsWith(EXTERNAL_GUEST_USERNAME_PREFIX) &&
            getDomainName() == null && // guest account does not have domain
            isDeleted();
    }

    @Override
    public boolean isMemberOf(UserGroup userGroup) {
        // The guest is excluded from the everyone group, which UserBase otherwise treats as
        // containing every user.
        if (userGroup.isEveryoneGroup() && isExternalGuestUser()) {
            return false;
        } else {
            return super.isMemberOf(userGroup);
        }
    }
}
