/*
 * Implements the SynchronizedDS hooks for an Open Directory server: which attributes to read, how
 * users and groups are filtered, and who belongs to which group. A user belongs to a group in two
 * ways: the group entry lists the user's UUID, or the user's gidNumber equals the group's primary
 * group ID. The user membership methods combine both ways, while group-in-group membership uses
 * only the nested group attribute. Membership searches page through ldapTemplate by looping on the
 * returned cookie. The constructor must fill the inherited search controls before they are used.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.logs.LogService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.springframework.ldap.control.PagedResult;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.filter.PresentFilter;

public class OpenDirectoryService extends SynchronizedDS {

  /**
   * Subtree search under a group's DN that returns only the member user UUID attribute.
   */
  private javax.naming.directory.SearchControls userMembersControl;
  /**
   * Same as the user members search, but it returns only the nested group UUID attribute.
   */
  private javax.naming.directory.SearchControls groupMembersControl;

  /**
   * Each mapper turns one entry's multi-valued member attribute into a list of strings. A missing
   * attribute gives an empty list, and a NamingException while reading values is logged, keeping
   * the values read so far.
   */
  protected final AttributesMapper USER_LIST_ATTRIBUTE_MAPPER;

  protected final AttributesMapper GROUPS_LIST_ATTRIBUTES_MAPPER;

  // group attribute for member groups
  protected final String GROUP_MEMBER_ATTRIBUTE = "apple-group-nestedgroup";
  
  // group attribute for member users
  protected final String USER_MEMBER_ATTRIBUTE = "apple-group-memberguid";

  // user attribute for binary jpeg image
  protected final String PROFILE_IMAGE_ATTRIBUTE = "jpegPhoto";
  
  // user primary group id
  private static final String PRIMARY_GROUP_ID_ATTRIBUTE = "gidNumber";
  
  // User search filter in Open Directory
  private static final Filter USER_FILTER = new HardcodedFilter("(&(objectclass=apple-user)(!(objectclass=apple-computer)))");

  // Group search filters in Open Directory
  private static final Filter GROUP_FILTER = new HardcodedFilter("(objectclass=apple-group)");

  // Implementation of abstract attributes
  private static final String USER_NAME_ATTRIBUTE = "uid";
  /**
   * Holds each entry's directory UUID; uuidStringToAttribute passes it through as a plain string.
   */
  private static final String DIRECTORY_UUID_ATTRIBUTE = "apple-generateduid";
  /**
   * cn is returned both as the user full name and as the group name.
   */
  private static final String ENTITY_UNIQUE_IDENTIFIER = "cn";

  public OpenDirectoryService(DirectoryServiceConfig config, UserPictures userPictures, Database database) throws DirectoryServiceException {
    super(config, userPictures, database);
    // Must run before EXTENDED_CONTROLS copies these attributes below, or the extended set would
    // miss them.
    STANDART_CONTROLS.setReturningAttributes(new String[]{USER_NAME_ATTRIBUTE, DIRECTORY_UUID_ATTRIBUTE, ENTITY_UNIQUE_IDENTIFIER, "description", "mail", PRIMARY_GROUP_ID_ATTRIBUTE});
    UUID_CONTROLS.setReturningAttributes(new String[]{DIRECTORY_UUID_ATTRIBUTE});

    // The extended set is the standard list plus jpegPhoto, so profile images are fetched only
    // through these controls.
    EXTENDED_CONTROLS.addReturningAttributes(STANDART_CONTROLS.getReturningAttributes());
    EXTENDED_CONTROLS.addReturningAttributes(PROFILE_IMAGE_ATTRIBUTE);

    // Reads the member user UUIDs of a group
    userMembersControl = new javax.naming.directory.SearchControls();
    userMembersControl.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
    userMembersControl.setReturningAttributes(new String[]{USER_MEMBER_ATTRIBUTE});

    // Reads the nested group UUIDs of a group
    groupMembersControl = new javax.naming.directory.SearchControls();
    groupMembersControl.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
    groupMembersControl.setReturningAttributes(new String[]{GROUP_MEMBER_ATTRIBUTE});

    USER_LIST_ATTRIBUTE_MAPPER = new AttributesMapper() {
      @Override
      public Object mapFromAttributes(Attributes attributes) throws NamingException {
        List list = new ArrayList();

        try {
          Attribute attr = attributes.get(USER_MEMBER_ATTRIBUTE);

          if (attr != null) {
            for (int i = 0; i < attr.size(); i++) {
              list.add(attr.get(i).toString());
            }
          }
        } catch (NamingException ex) {
          LogService.mainLogger().warn("User memebers cannot be found", ex);
        }

        return list;
      }
    };

    GROUPS_LIST_ATTRIBUTES_MAPPER = new AttributesMapper() {
      @Override
      public Object mapFromAttributes(Attributes attributes) throws NamingException {
        List list = new ArrayList();

        try {
          Attribute attr = attributes.get(GROUP_MEMBER_ATTRIBUTE);

          if (attr != null) {
            for (int i = 0; i < attr.size(); i++) {
              list.add(attr.get(i).toString());
            }
          }
        } catch (NamingException ex) {
          LogService.mainLogger().warn("Group memebers cannot be found", ex);
        }

        return list;
      }
    };
  }
  
  @Override
  protected String getPrincipalName(String userName, String domain) {
    // Open Directory binds with the bare user name, and the domain argument is ignored.
    return userName;
  }
  
  @Override
  protected Filter getUserSearchFilter() {
    // Encodes as (&(&(objectclass=apple-user)(!(objectclass=apple-computer)))(uid=*)), so entries
    // without a uid are skipped.
    return new AndFilter().and(USER_FILTER).and(new PresentFilter(getUserNameAttribute()));
  }

  @Override
  protected String[] getUserNameAndDomainFromPrincipalName(String principalName, String dn) {
    // The principal is used unchanged as the user name, and the domain comes from the DN's DC
    // parts; for example, uid=x,cn=users,dc=a,dc=b gives a.b.
    return new String[]{principalName, LdapConnectionToolbox.domainFromSearchBase(dn)};
  }

  @Override
  protected boolean isAccountEnabled(Attributes attrs) throws NamingException {
    // No account-disabled attribute is read, so every found account counts as enabled.
    return true;
  }

  /**
   * Open Directory UUIDs are used as plain strings
   *
   * @param uuidString
   * @return the same string
   */
  @Override
  protected Object uuidStringToAttribute(String uuidString) {
    return uuidString;
  }

  @Override
  protected String getLdapSrv() {
    return constructLdapSrv(getDomainName());
  }

  /**
   * DNS SRV name of the LDAP service of a domain
   */
  public static String constructLdapSrv(String domainN) {
    // For example, domain a.b gives _ldap._tcp.a.b.
    return "_ldap._tcp." + domainN;
  }

  @Override
  protected Filter getGroupSearchFilter() {
    return GROUP_FILTER;
  }

  public static void test(DirectoryServiceConfig config) throws DirectoryServiceException {
    String server = OpenDirectoryService.constructLdapSrv(config.getDomainName());
    // lookUpForServers throws when automatic server lookup is on, so this test covers only the
    // manually set primary and secondary servers, each with its own bind and validation. With
    // neither set, the list is empty and nothing is checked.
    LdapConnectionToolbox.testConnection(config, server, LdapConnectionToolbox.lookUpForServers(config, server));
  }

  @Override
  protected String formatGeneralizedTime(Date time) {
    // The time is converted to UTC first, so the text with its Z suffix names the same instant
    // whatever the JVM's zone.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    cal.setTime(time);
    return new GeneralizedTime(cal).toGeneralizedTime(GeneralizedTime.Format.YEAR_MONTH_DAY_HOUR_MIN_SEC, GeneralizedTime.FractionDelimiter.DOT,
                                                      0, GeneralizedTime.TimeZoneFormat.Z);
  }

  @Override
  protected Collection<String> userMembersUuids(String directoryUuid) {
    // A user is a member of a group if the group is their primary group or when they are listed among
    // the group members
    DirectoryGroup group = findGroupByUuid(directoryUuid, false);

    // We do an extra search for primary group users
    Filter primaryGroupfilter = new AndFilter().and(getUserSearchFilter()).and(new EqualsFilter(PRIMARY_GROUP_ID_ATTRIBUTE, group.getPrimaryGroupID()));

    // Paged Search
    PagedResultsCookie cookie = null;
    // The HashSet merges both membership sources, so a user found both ways appears once; order is
    // not kept.
    Set<String> users = new HashSet<String>();
    do {
      // Each page returns only the UUIDs of users whose gidNumber equals the group's primary group
      // ID.
      PagedResult page = ldapTemplate.search(getUsersSearchBase(), primaryGroupfilter.encode(), null, UUID_CONTROLS, UUID_ATTRIBUTE_MAPPER, cookie);
      cookie = page.getCookie();
      users.addAll(page.getResultList());
    } while (cookie != null && cookie.getCookie() != null);

    // Reads the group entry's own member list. searchForObject throws IllegalStateException unless
    // exactly one entry under the group DN matches DUMMY_FILTER.
    users.addAll((List<String>) ldapTemplate.searchForObject(group.getDn(), DUMMY_FILTER.encode(), userMembersControl, USER_LIST_ATTRIBUTE_MAPPER));
    return users;
  }

  @Override
  protected List<String> groupMembersUuids(String directoryUuid) {
    DirectoryGroup group = findGroupByUuid(directoryUuid, false);
    // Only nested groups listed on the group entry count; no primary-group lookup applies to
    // groups.
    return (List<String>) ldapTemplate.searchForObject(group.getDn(), DUMMY_FILTER.encode(), groupMembersControl, GROUPS_LIST_ATTRIBUTES_MAPPER);
  }

  /**
   * Finds groups that list the user's UUID or whose gidNumber is the user's primary group ID, for
   * example (&(objectclass=apple-group)(|(apple-group-memberguid=U)(gidNumber=G))).
   */
  @Override
  public List<String> userMemberOfUuids(DirectoryUser user) {
    // Assemble a composite filter
    Filter filter = new AndFilter()
        .and(getGroupSearchFilter())
        .and(new OrFilter().or(new EqualsFilter(USER_MEMBER_ATTRIBUTE, user.getDirectoryUuid()))
                 .or(new EqualsFilter(PRIMARY_GROUP_ID_ATTRIBUTE, user.getPrimaryGroupID())));

    // Paged Search
    LinkedList<String> results = new LinkedList<String>();
    PagedResultsCookie cookie = null;
    // Loops until the server returns no cookie, or a cookie whose bytes are null, meaning the last
    // page was read.
    do {
      PagedResult page = ldapTemplate.search(getGroupsSearchBase(), filter.encode(), null, UUID_CONTROLS, UUID_ATTRIBUTE_MAPPER, cookie);
      cookie = page.getCookie();
      results.addAll(page.getResultList());
    } while (cookie != null && cookie.getCookie() != null);

    return results;
  }

  /**
   * A single search finds only direct parents, one level up: groups whose nested group attribute
   * holds this group's UUID.
   */
  @Override
  public List<String> groupMemberOfUuids(DirectoryGroup group) throws DirectoryServiceException {
    // Assemble a composite filter
    Filter filter = new AndFilter()
        .and(getGroupSearchFilter()).and(new EqualsFilter(GROUP_MEMBER_ATTRIBUTE, group.getDirectoryUuid()));

    // Paged Search
    LinkedList<String> results = new LinkedList<String>();
    PagedResultsCookie cookie = null;
    do {
      PagedResult page = ldapTemplate.search(getGroupsSearchBase(), filter.encode(), null, UUID_CONTROLS, UUID_ATTRIBUTE_MAPPER, cookie);
      cookie = page.getCookie();
      results.addAll(page.getResultList());
    } while (cookie != null && cookie.getCookie() != null);

    return results;
  }

  @Override
  public String getDirectoryUuidAttribute() {
    return DIRECTORY_UUID_ATTRIBUTE;
  }

  @Override
  public String getUserFullNameAtribute() {
    return ENTITY_UNIQUE_IDENTIFIER;
  }
  
  @Override
  public String getUserNameAttribute() {
    return USER_NAME_ATTRIBUTE;
  }

  @Override
  public String getGroupNameAtribute() {
    return ENTITY_UNIQUE_IDENTIFIER;
  }

  @Override
  public DirectoryUser authenticateUser(String userName, String domain, String password) throws DirectoryServiceException {
    // The domain check runs before the parent's bind, so if it throws, no authentication attempt
    // is made.
    explicitDomainCheck(userName, domain, password);
    return super.authenticateUser(userName, domain, password);
  }

  @Override
  public String getProfileImageAttribute() {
    return PROFILE_IMAGE_ATTRIBUTE;
  }

  @Override
  public String getPrimaryGroupAttribute() {
    return PRIMARY_GROUP_ID_ATTRIBUTE;
  }

  @Override
  protected void userUpdateHook(User user, DirectoryUser remoteUser) throws DirectoryServiceException {
    // Sync the user's group memberships
    syncBase(user, userMemberOfUuids(remoteUser));
    // Runs after the group memberships from userMemberOfUuids have been synced through syncBase.
    super.userUpdateHook(user, remoteUser);
  }
}
