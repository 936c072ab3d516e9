/*
 * Adapts the generic synchronized directory service to one schema: fixed user and group object
 * classes, uid as the login name, a dedicated UUID attribute, cn as the group name and jpegPhoto
 * as the picture. It fills the inherited search controls with these attributes and qualifies a
 * bare primary server name with a default port. Membership is found by paged LDAP searches, user
 * to groups through the group's uniqueMember and group to users through the user's isMemberOf;
 * nested groups are not followed. Login names serve as principal names without a domain part, and
 * every account counts as enabled.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.UserPictures;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import org.springframework.ldap.control.PagedResult;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.PresentFilter;

/**
 * Directory service using Dorrinia object classes and attributes, with default ports 4111 and 4112
 * for SSL.
 */
public class DorriniaDirectoryService extends SynchronizedDS {

	public DorriniaDirectoryService(DirectoryServiceConfig config, UserPictures userPictures, Database database) throws DirectoryServiceException {
		// checkPorts runs inside the super call, so the base class receives the port-qualified
		// primary server; it modifies the passed config object itself.
		super(checkPorts(config), userPictures, database);
		
		// Must be filled before EXTENDED_CONTROLS copies this attribute list below, which then
		// adds the photo attribute.
		STANDART_CONTROLS.setReturningAttributes(new String[]{
			USER_NAME_ATTRIBUTE, 
			DIRECTORY_UUID_ATTRIBUTE,
			USER_FULL_NAME_ATTRIBUTE,
			"description",
			"mail",
			ENTITY_UNIQUE_IDENTIFIER,

		});
		
		// UUID-only controls, used by the membership searches together with UUID_ATTRIBUTE_MAPPER.
		UUID_CONTROLS.setReturningAttributes(new String[]{
			DIRECTORY_UUID_ATTRIBUTE, 
		});
		
		EXTENDED_CONTROLS.addReturningAttributes(STANDART_CONTROLS.getReturningAttributes());
		EXTENDED_CONTROLS.addReturningAttributes(PROFILE_IMAGE_ATTRIBUTE);
	}
	
	@Override
	protected String getLdapSrv() {
		return constructLdapSrv(getDomainName());
	}
	
	@Override
	protected String getPrincipalName(String userName, String domain) {
		// The domain argument is ignored; the bare user name is the principal.
		return userName;
	}
	
	@Override
	protected Filter getUserSearchFilter() {
		// Requires the uid attribute to be present, so every returned user has a login name.
		return new AndFilter().and(USER_FILTER).and(new PresentFilter(getUserNameAttribute()));
	}
	
	@Override
	protected Filter getGroupSearchFilter() {
		return GROUP_FILTER;
	}
	
	@Override
	protected String[] getUserNameAndDomainFromPrincipalName(String principalName, String dn) {
		// The domain comes from the DN, not from the principal, which carries no domain part.
		return new String[]{principalName, LdapConnectionToolbox.domainFromSearchBase(dn)};
	}
	
	/**
	 * Accounts are always treated as enabled.
	 */
	@Override
	protected boolean isAccountEnabled(Attributes attrs) throws NamingException {
		return true;
	}
	
	/** 
	 * UUID attribute is a plain string, no conversion needed
	 */
	@Override
	protected Object uuidStringToAttribute(String uuidString) {
		return uuidString;
	}
	
	/** Constructs LDAP SRV record name from domain name */
	public static String constructLdapSrv(String domainName)
	{
		// Example: "test.example" becomes "_ldap._tcp.test.example".
		return "_ldap._tcp." + domainName;
	}
	
	static void test(DirectoryServiceConfig config) throws DirectoryServiceException
	{
		// Modifies the caller's config, so after a test its primary server name carries the
		// default port if it had none.
		config = checkPorts(config);
		String server = constructLdapSrv(config.getDomainName());
		LdapConnectionToolbox.testConnection(config, server, LdapConnectionToolbox.lookUpForServers(config, server));
	}
	
	/**
	 * Example: "ldap1" becomes "ldap1:4112" with SSL or "ldap1:4111" without; "ldap1:389" and null
	 * stay unchanged.
	 */
	static DirectoryServiceConfig checkPorts(DirectoryServiceConfig config) {
		String primary = config.getPrimaryServerName();
		if (primary != null && !primary.contains(":"))
			config.setPrimaryServerName(config.getUseSSL() ? primary + ":4112" : primary + ":4111" );
		return config;
	}
	
	@Override
	protected String formatGeneralizedTime(Date time)
	{
		// Force UTC timezone
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(time);

		// Asks for year-to-second precision, zero fraction digits and the Z zone suffix, which
		// matches the UTC calendar above.
		return new GeneralizedTime(cal).toGeneralizedTime(
				GeneralizedTime.Format.YEAR_MONTH_DAY_HOUR_MIN_SEC,
				GeneralizedTime.FractionDelimiter.DOT,
				0,
				GeneralizedTime.TimeZoneFormat.Z);
	}

	protected static final String USER_MEMBER_ATTRIBUTE = "isMemberOf";
	protected static final String GROUP_MEMBER_ATTRIBUTE = "uniqueMember";
	private static final String PROFILE_IMAGE_ATTRIBUTE = "jpegPhoto";
	
	private static final Filter USER_FILTER = new HardcodedFilter("(objectClass=dorrinia-User)");
	private static final Filter GROUP_FILTER = new HardcodedFilter("(objectClass=dorrinia-Group)");
	
	private static final String USER_NAME_ATTRIBUTE = "uid";
	private static final String DIRECTORY_UUID_ATTRIBUTE = "dorrinia-Guid";
	private static final String USER_FULL_NAME_ATTRIBUTE = "displayName";
	private static final String ENTITY_UNIQUE_IDENTIFIER = "cn";
	
	@Override
	protected Collection<String> userMembersUuids(String directoryUuid) {
		DirectoryGroup group = findGroupByUuid(directoryUuid, false);
		// The group is resolved by UUID first to obtain its DN, which user entries must hold in
		// isMemberOf.
		Filter filter = new AndFilter().and(getUserSearchFilter()).and(new EqualsFilter(USER_MEMBER_ATTRIBUTE, group.getDn()));

        final LinkedList<String> results = new LinkedList<String>();
        PagedResultsCookie cookie = null;
        // Each pass sends the previous page's cookie; the loop ends when the server returns no
        // cookie or a cookie with no value.
        do {
        	PagedResult page = ldapTemplate.search(getUsersSearchBase(), filter.encode(), null, UUID_CONTROLS, UUID_ATTRIBUTE_MAPPER, cookie);
	        cookie = page.getCookie();
	        results.addAll(page.getResultList());
        } while (cookie != null && cookie.getCookie() != null);

        return results;
	}
	
	@Override
	protected Collection<String> groupMembersUuids(String directoryUuid) {
		// nested groups are not looked up
		return new ArrayList<String>();
	}


	@Override
	public Collection<String> userMemberOfUuids(DirectoryUser user) {
		// The reverse direction of userMembersUuids: groups whose uniqueMember holds this user's
		// DN, searched under the groups base with the same paging loop.
		Filter filter = new AndFilter().and(getGroupSearchFilter()).and(new EqualsFilter(GROUP_MEMBER_ATTRIBUTE, user.getDn()));

        final LinkedList<String> results = new LinkedList<String>();
        PagedResultsCookie cookie = null;
        do {
        	PagedResult page = ldapTemplate.search(getGroupsSearchBase(), filter.encode(), null, UUID_CONTROLS, UUID_ATTRIBUTE_MAPPER, cookie);
	        cookie = page.getCookie();
	        results.addAll(page.getResultList());
        } while (cookie != null && cookie.getCookie() != null);

        return results;
	}
	
	@Override
	public Collection<String> groupMemberOfUuids(DirectoryGroup group)
			throws DirectoryServiceException {
		// nested groups are not looked up
		return new ArrayList<String>();
	}
	
	@Override
	public String getDirectoryUuidAttribute() {
		return DIRECTORY_UUID_ATTRIBUTE;
	}
	
	@Override
	public String getUserFullNameAtribute() {
		return USER_FULL_NAME_ATTRIBUTE;
	}
	
	@Override
	public String getUserNameAttribute() {
		return USER_NAME_ATTRIBUTE;
	}	
	
	@Override
	public String getGroupNameAtribute() {
		// cn is also the ENTITY_UNIQUE_IDENTIFIER fetched with the standard attributes.
		return ENTITY_UNIQUE_IDENTIFIER;
	}
	
	@Override
	public DirectoryUser authenticateUser(String userName, String domain,
			String password) throws DirectoryServiceException {
		// The explicit domain check runs before the inherited authentication.
		explicitDomainCheck(userName, domain, password);
		return super.authenticateUser(userName, domain, password);
	}

	@Override
	public String getProfileImageAttribute() {
		return PROFILE_IMAGE_ATTRIBUTE;
	}

	@Override
	public String getPrimaryGroupAttribute() {
		// no primary group attribute
		return null;
	}
}
