/*
 * Adapts SynchronizedDS to Active Directory. The constructor sets which attributes each search
 * control returns, and the overrides supply the rest: AD filters, principal-name parsing, the
 * account-enabled check, objectGUID byte order and DNS SRV server discovery. Search results become
 * users and groups that carry their binary objectSid. Membership lookups run paged searches that
 * return only GUIDs. The two user-related lookups also match the primary group, by primaryGroupID
 * or by a rebuilt SID.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.UserPictures;
import com.dorrinia.workspace.logs.LogService;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.springframework.ldap.control.PagedResult;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.support.LdapUtils;

public class ActiveDirectoryService extends SynchronizedDS {

	private static final String USER_NAME_ATTRIBUTE = "userPrincipalName";
	private static final String DIRECTORY_UUID_ATTRIBUTE = "objectGUID";
	private static final String NAME_ATTRIBUTE = "name";
	private static final String PROFILE_IMAGE_ATTRIBUTE = "jpegPhoto";
	private static final String PRIMARY_GROUP_ID_ATTRIBUTE = "primaryGroupID";

	private static final Filter USER_FILTER = new HardcodedFilter("(&(objectclass=user)(!(objectclass=computer)))");
	private static final Filter GROUP_FILTER = new HardcodedFilter("(objectclass=group)");

	public ActiveDirectoryService(DirectoryServiceConfig config,
		UserPictures userPictures, Database database)
		throws DirectoryServiceException {
		super(config, userPictures, database);

		// These controls come from the superclass and are changed here. The extended set copies
		// the standard list, so it must be filled after that list is set; it then adds jpegPhoto.
		// UUID_CONTROLS fetch only objectGUID.
		STANDART_CONTROLS.setReturningAttributes(new String[]{USER_NAME_ATTRIBUTE,
			DIRECTORY_UUID_ATTRIBUTE,
			NAME_ATTRIBUTE, "description", "mail",
			"userAccountControl", "objectSid",
			PRIMARY_GROUP_ID_ATTRIBUTE
		});
		EXTENDED_CONTROLS.addReturningAttributes(STANDART_CONTROLS.getReturningAttributes());
		EXTENDED_CONTROLS.addReturningAttributes(PROFILE_IMAGE_ATTRIBUTE);
		UUID_CONTROLS.setReturningAttributes(new String[]{DIRECTORY_UUID_ATTRIBUTE});
	}

	@Override
	protected String getPrincipalName(String userName, String domain) {
		return new StringBuilder(userName).append("@").append(domain).toString();
	}

	@Override
	protected Filter getUserSearchFilter() {
		// The matching-rule clause drops entries with bit value 2 set in userAccountControl, the
		// same bit isAccountEnabled tests.
		AndFilter filter = new AndFilter();
		filter.and(USER_FILTER);
		// dont import disabled users
		filter.and(new HardcodedFilter(
			"(!(userAccountControl:1.2.840.113556.1.4.803:=2))"));
		return filter;
	}

	@Override
	protected String[] getUserNameAndDomainFromPrincipalName(String principalName, String dn) {
		// The limit of 2 keeps any further @ in the domain, so "a@b@c" gives ["a", "b@c"]; a name
		// without @ yields one part, is logged and returns null.
		String[] principalParts = principalName.split("@", 2);
		if (principalParts.length != 2) {
			LogService.mainLogger().warn(String.format("Cannot split %s '%s' "
				+ "in search result dn=%s", USER_NAME_ATTRIBUTE,
				principalName, dn));
			return null;
		}
		return principalParts;
	}

	@Override
	protected boolean isAccountEnabled(Attributes attrs) throws NamingException {
		final Attribute uacAttr = attrs.get("userAccountControl");
		if (uacAttr != null) {
			// A non-numeric value throws NumberFormatException; 512 & 2 is 0, so enabled, while
			// 514 & 2 is 2, so disabled; a missing attribute counts as enabled.
			final long uacValue = Long.parseLong(uacAttr.get().toString());
			return (uacValue & 0x02l) == 0;
		} else {
			return true;
		}
	}

	@Override
	protected Object uuidStringToAttribute(String uuidString) {
		// Expects five dash-separated hex groups decoding to 16 bytes in all; invalid hex surfaces
		// as IllegalArgumentException.
		String[] components = uuidString.split("-");
		if (components.length != 5) {
			throw new IllegalArgumentException("Invalid UUID string: "
				+ uuidString);
		}

		byte[] bytes = new byte[16];
		int i = 0;
		try {
			for (int c = 0; c < 5; c++) {
				byte[] componentBytes = Hex.decodeHex(components[c].toCharArray());
				for (int j = 0; j < componentBytes.length; j++) {
					// The first three groups are written byte-reversed and the last two as-is, so
					// "01020304-0506-0708-090a-0b0c0d0e0f10" becomes 04 03 02 01 06 05 08 07 09 0a
					// 0b 0c 0d 0e 0f 10.
					bytes[i++] = componentBytes[c < 3
						? componentBytes.length - j - 1 : j];
				}
			}
			return bytes;
		} catch (DecoderException ex) {
			throw new IllegalArgumentException("Invalid UUID string: "
				+ uuidString, ex);
		}
	}

	@Override
	protected String getLdapSrv() {
		// get LDAP server SRV name
		return constructLdapSrv(getDomainName());
	}

	public static String constructLdapSrv(String domainN) {
		// For "corp.example" this returns "_ldap._tcp.dc._msdcs.corp.example", the SRV name that
		// lookUpForServers resolves to LDAP servers.
		return "_ldap._tcp.dc._msdcs." + domainN;
	}

	@Override
	protected Filter getGroupSearchFilter() {
		return GROUP_FILTER;
	}

	@Override
	protected List<String> lookUpForServers(DirectoryServiceConfig config, String ldapServer) throws DirectoryServiceException {
		return LdapConnectionToolbox.dnsLookUpForServers(config, ldapServer);
	}

	static void test(DirectoryServiceConfig config)
		throws DirectoryServiceException {
		// Needs no instance: builds the SRV name from the config's domain, resolves it and hands
		// both to the connection test.
		String server = constructLdapSrv(config.getDomainName());
		LdapConnectionToolbox.testConnection(config, server,
			LdapConnectionToolbox.dnsLookUpForServers(config, server));
	}

	@Override
	protected String formatGeneralizedTime(Date time) {
		// Placing the date in a UTC calendar makes the Z marker written after the one-digit
		// fraction match the value.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTime(time);
		return new GeneralizedTime(cal).toGeneralizedTime(GeneralizedTime.Format.YEAR_MONTH_DAY_HOUR_MIN_SEC_FRACTION,
			GeneralizedTime.FractionDelimiter.DOT, 1, GeneralizedTime.TimeZoneFormat.Z);
	}

	@Override
	protected DirectoryUser atrributesToUser(Attributes attrs, String dn)
		throws NamingException {
		// The cast relies on the base mapper returning the ActiveDirectoryUser passed in; a null
		// result is returned unchanged, and objectSid stays unset if the entry lacks it.
		ActiveDirectoryUser user = (ActiveDirectoryUser) super.atrributesToUser(attrs, dn, new ActiveDirectoryUser());
		if (user == null) {
			return null;
		}

		Attribute attr = attrs.get("objectSid");
		if (attr != null) {
			user.setObjectSid((byte[])attr.get());
		}

		return user;
	}

	@Override
	protected DirectoryGroup searchResultToGroup(DirContextAdapter searchResult)
		throws NamingException {
		// Same pattern for groups; countPID later reads this objectSid.
		ActiveDirectoryGroup group = (ActiveDirectoryGroup) searchResultToGroup(searchResult, new ActiveDirectoryGroup());
		if (group == null) {
			return null;
		}
		Attributes attrs = searchResult.getAttributes();
		Attribute attr = attrs.get("objectSid");
		if (attr != null) {
			group.setObjectSid((byte[])attr.get());
		}
		return group;
	}

	@Override
	protected void userUpdateHook(User user, DirectoryUser remoteUser)
		throws DirectoryServiceException {
		// Group membership is synced from the user's memberOf GUIDs before the base hook runs.
		syncBase(user, userMemberOfUuids((ActiveDirectoryUser)remoteUser));
		super.userUpdateHook(user, remoteUser);
	}

	@Override
	protected Collection<String> userMembersUuids(String directoryUuid) {
		ActiveDirectoryGroup group = (ActiveDirectoryGroup) findGroupByUuid(directoryUuid, false);
		// Matches enabled, non-computer users whose memberOf is the group DN or whose
		// primaryGroupID equals the group SID's tail; a SID ending 01 02 00 00 matches
		// primaryGroupID 513.
		Filter filter = new AndFilter().and(getUserSearchFilter()
			).and(new OrFilter().or(new EqualsFilter("memberOf",
			group.getDn())).or(new EqualsFilter(PRIMARY_GROUP_ID_ATTRIBUTE,
			group.countPID())));
		LinkedList<String> results = new LinkedList<>();
		PagedResultsCookie cookie = null;
		// Each page maps entries to GUID strings; the loop follows the paging cookie until it or
		// its bytes are null, collecting every page in order.
		do {
			PagedResult page = ldapTemplate.search(getUsersSearchBase(),
				filter.encode(), null, UUID_CONTROLS, UUID_ATTRIBUTE_MAPPER,
				cookie);
			cookie = page.getCookie();
			results.addAll(page.getResultList());
		} while (cookie != null && cookie.getCookie() != null);
		return results;
	}

	@Override
	protected Collection<String> groupMembersUuids(String directoryUuid) {
		DirectoryGroup group = findGroupByUuid(directoryUuid, false);
		// Only direct nesting through memberOf is matched; groups have no primary-group branch.
		Filter filter = new AndFilter().and(getGroupSearchFilter()
			).and(new EqualsFilter("memberOf", group.getDn()));
		LinkedList<String> results = new LinkedList<>();
		PagedResultsCookie cookie = null;
		do {
			PagedResult page = ldapTemplate.search(getGroupsSearchBase(),
				filter.encode(), null, UUID_CONTROLS, UUID_ATTRIBUTE_MAPPER,
				cookie);
			cookie = page.getCookie();
			results.addAll(page.getResultList());
		} while (cookie != null && cookie.getCookie() != null);
		return results;
	}




	@Override
	public Collection<String> userMemberOfUuids(DirectoryUser user) {
		// The user's SID with its last four bytes replaced by primaryGroupID is the primary
		// group's SID, turned into string form to compare with objectSid; both values must be set.
		byte[] sid = ((ActiveDirectoryUser) user).countPrimaryGrupSID();
		String sidString = LdapUtils.convertBinarySidToString(sid);
		Filter filter = new AndFilter().and(getGroupSearchFilter()
			//(  Member of this group OR groups with this primary ID )
			).and(new OrFilter().or(new EqualsFilter("member",
				user.getDn())).or(new EqualsFilter("objectSid",
				sidString)));
		LinkedList<String> results = new LinkedList<>();
		PagedResultsCookie cookie = null;
		do {
			PagedResult page = ldapTemplate.search(getGroupsSearchBase(),
				filter.encode(), null, UUID_CONTROLS, UUID_ATTRIBUTE_MAPPER,
				cookie);
			cookie = page.getCookie();
			results.addAll(page.getResultList());
		} while (cookie != null && cookie.getCookie() != null);
		return results;
	}

	@Override
	public Collection<String> groupMemberOfUuids(DirectoryGroup group)
		throws DirectoryServiceException {
		// Finds groups listing this group's DN in member, i.e. the groups it is nested in.
		Filter filter = new AndFilter().and(getGroupSearchFilter()
			).and(new EqualsFilter("member", group.getDn()));
		LinkedList<String> results = new LinkedList<>();
		PagedResultsCookie cookie = null;
		do {
			PagedResult page = ldapTemplate.search(getGroupsSearchBase(),
				filter.encode(), null, UUID_CONTROLS, UUID_ATTRIBUTE_MAPPER,
				cookie);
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
		// The name attribute serves as both a user's full name and a group's name.
		return NAME_ATTRIBUTE;
	}

	@Override
	public String getUserNameAttribute() {
		return USER_NAME_ATTRIBUTE;
	}

	@Override
	public String getGroupNameAtribute() {
		return NAME_ATTRIBUTE;
	}

	@Override
	public String getProfileImageAttribute() {
		return PROFILE_IMAGE_ATTRIBUTE;
	}

	@Override
	public String getPrimaryGroupAttribute() {
		return PRIMARY_GROUP_ID_ATTRIBUTE;
	}
}
