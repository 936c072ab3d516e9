/*
 * Abstract base for reading users and groups from an LDAP directory and matching them against the
 * local database. The constructor resolves search bases and mappers, then builds the shared
 * template through LdapConnectionToolbox; every lookup, bind and paged search goes through that
 * template. Search results are turned into DirectoryUser and DirectoryGroup objects by the context
 * mappers. listUsers and listGroups then compare each directory entry with local User or UserGroup
 * rows, dropping entries already imported and marking the rest with a state. Subclasses supply the
 * directory-specific parts: attribute names, filters, principal-name format, account status and
 * UUID encoding.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.ldap.AuthenticationException;
import org.springframework.ldap.control.PagedResult;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.HardcodedFilter;

public abstract class DirectoryService {

	/**
	 * Not final because createConnections assigns it as the last step of the constructor; every
	 * search and bind in this class uses it.
	 */
	protected LdapTemplate ldapTemplate;

	protected final DirectoryServiceConfig config;

	protected final String domainName;
	protected final Database database;

	protected final String usersSearchBase;
	protected final String groupsSearchBase;

	/**
	 * The mappers are built in the constructor because they call overridable instance methods.
	 * Each returns null instead of throwing when mapping fails, so paged result lists can contain
	 * null entries, which listUsers and listGroups remove.
	 */
	protected final ContextMapper USER_CONTEXT_MAPPER;
	protected final ContextMapper GROUPS_CONTEXT_MAPPER;
	protected final AttributesMapper UUID_ATTRIBUTE_MAPPER;

	/**
	 * Matches any entry that has an objectClass attribute.
	 */
	protected static final Filter DUMMY_FILTER = new HardcodedFilter("(objectClass=*)");

	/**
	 * The three controls are separate instances with the same initial settings, so changing one
	 * does not affect the others. EXTENDED_CONTROLS is used only when a UUID lookup asks for the
	 * extended variant.
	 */
	protected final SearchControls UUID_CONTROLS;
	protected final SearchControls STANDART_CONTROLS;

	protected final SearchControls EXTENDED_CONTROLS;
	
	public DirectoryService(final DirectoryServiceConfig config, final Database database) throws DirectoryServiceException {

		this.config = config;
		this.database = database;

		domainName = config.getDomainName();

		STANDART_CONTROLS = createSearchControls();
		UUID_CONTROLS = createSearchControls();
		EXTENDED_CONTROLS = createSearchControls();
		
		// "{base}" in the pattern is replaced by the search suffix. For example, "ou=Users,{base}"
		// with suffix "dc=example,dc=com" gives "ou=Users,dc=example,dc=com".
		usersSearchBase = config.getUsersSearchBasePattern().replace("{base}", config.getLdapSearchSuffix()); //NOI18N
		groupsSearchBase = config.getGroupsSearchBasePattern().replace("{base}", config.getLdapSearchSuffix()); //NOI18N

		USER_CONTEXT_MAPPER = new ContextMapper() {

			public Object mapFromContext(Object ctx) {
				try {
					return searchResultToUser((DirContextAdapter) ctx);
				} catch (NamingException ex) {
					return null;
				}
			}
		};

		GROUPS_CONTEXT_MAPPER = new ContextMapper() {

			public Object mapFromContext(Object ctx) {
				try {
					return searchResultToGroup((DirContextAdapter) ctx);
				} catch (NamingException ex) {
					return null;
				}
			}
		};

		UUID_ATTRIBUTE_MAPPER = new AttributesMapper() {

			public Object mapFromAttributes(Attributes attributes) throws NamingException {
				// Expects every mapped entry to carry the UUID attribute. If the attribute is
				// absent, attributes.get returns null and the call fails.
				return DirectoryServiceToolbox.uuidStringFromAttribute(attributes.get(getDirectoryUuidAttribute()).get());
			}
		};
		
		// Runs last so the config, domain name and controls are already set. It calls the
		// subclass's getLdapSrv while the base constructor is still running, so that override
		// cannot rely on fields the subclass itself initialises. Any lookup or template failure
		// propagates, and no instance is created.
		createConnections();
	}
	
	
	public final SearchControls createSearchControls() {
		SearchControls controls = new SearchControls();
		// subtree scope
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Search results carry attributes only, not bound Java objects; the mappers read
		// everything they need from those attributes.
		controls.setReturningObjFlag(false);
		return controls;
	}

	public DirectoryServiceConfig getConfig() {
		return config;
	}

	public String getGroupsSearchBase() {
		return groupsSearchBase;
	}

	public String getUsersSearchBase() {
		return usersSearchBase;
	}

	public String getDomainName() {
		return domainName;
	}

	public DirectoryUser authenticateUser(final String userName, final String domain, final String password) throws DirectoryServiceException {

		// The same principal name is used for the bind filter and, through findUser, for the
		// lookup. findUser can still return null after a successful bind.
		String principalName = getPrincipalName(userName, domain);
		Filter filter = new EqualsFilter(getUserNameAttribute(), principalName);

		if (!ldapTemplate.authenticate(getUsersSearchBase(), filter.encode(), password)) {
			throw new DirectoryServiceException(String.format("LDAP authentication failure for user %s", principalName)); //NOI18N
		}
		return findUser(userName, domain);
	}

	public void explicitDomainCheck(final String userName, final String domain, final String password) throws DirectoryServiceException {
		// Accepts the server domain itself or any subdomain, ignoring case. With server domain
		// "example.com", "EXAMPLE.COM" and "eu.example.com" pass, while "badexample.com" fails
		// because the leading dot is required.
		if (domain == null || !(domain.equalsIgnoreCase(getDomainName()) || domain.toLowerCase().endsWith("." + getDomainName().toLowerCase()))) {
			throw new DirectoryServiceException(String.format("Cannot authenticate user %s: domain mismatch user=%s vs server=%s", userName, domain, getDomainName())); //NOI18N
		}
	}
	
	private LdapContextSource createContextSource(final DirectoryServiceConfig config) throws DirectoryServiceException {
		return createContextSource(config, getDomainName(), getLdapSrv());
	}

	/**
	 * Protected so a subclass can replace server discovery; the resulting list is handed to
	 * LdapConnectionToolbox.createContextSource.
	 */
	protected List<String> lookUpForServers(final DirectoryServiceConfig config, String ldapServer) throws DirectoryServiceException {
		return LdapConnectionToolbox.lookUpForServers(config, ldapServer);
	}

	private LdapContextSource createContextSource(final DirectoryServiceConfig config, String domainName, String ldapServer) throws DirectoryServiceException {

		List<String> serverNames = lookUpForServers(config, ldapServer);
		return LdapConnectionToolbox.createContextSource(config, domainName, ldapServer, serverNames);
	}

	private void createConnections() throws DirectoryServiceException {
		LdapContextSource contextSourceTarget = createContextSource(config);
		ldapTemplate = LdapConnectionToolbox.createTemplate(contextSourceTarget, config);
	}

	private PagedResult listUsersFromDirectory(PagedResultsCookie cookie) throws DirectoryServiceException {
		try {
			return ldapTemplate.search(getUsersSearchBase(), getUserSearchFilter().encode(), null, STANDART_CONTROLS, USER_CONTEXT_MAPPER, cookie);
		} catch (Exception ex) {

			// Only the immediate cause is inspected. A login failure produces a message without
			// the original exception; any other failure wraps it.
			Throwable causeEx = ex.getCause();
			if (causeEx != null && causeEx instanceof AuthenticationException) {
				throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("Cannot list users from domain %1: login failure", "serverMessage"), getDomainName());
			} else {
				throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("Cannot list users from domain %1", "serverMessage"), ex, getDomainName());				
			}
		}
	}

	public List<DirectoryUser> listUsers() throws DirectoryServiceException {

		Session session = database.getSession();
		// Deleted users must be loaded too, so a directory entry whose local account was deleted
		// can be marked UNDELETABLE instead of looking new.
		session.disableFilter("notDeletedObjects"); //NOI18N
		// Each row is an Object[] of {userName, directoryUuid, domainName, deleted}, read by index
		// 0 to 3 below.
		Query query = session.createQuery("select userName, directoryUuid, domainName, deleted from User"); //NOI18N
		List userList = query.list();

		String externalGuestUsername = User.getExternalGuestUser().getName();

		List<DirectoryUser> directoryUsers = new ArrayList<DirectoryUser>();
		// A null cookie requests the first page. The loop continues while the returned cookie and
		// its cookie bytes are non-null.
		PagedResultsCookie cookie = null;

		do {

			PagedResult pagedRemoteUsers = listUsersFromDirectory(cookie);
			cookie = pagedRemoteUsers.getCookie();

			ListIterator<DirectoryUser> remoteIterator = pagedRemoteUsers.getResultList().listIterator();
			while (remoteIterator.hasNext()) {
				DirectoryUser dirItem = remoteIterator.next();

				// Null entries come from USER_CONTEXT_MAPPER; these are entries with no name, an
				// unsplittable principal or no UUID.
				if (dirItem == null) {
					remoteIterator.remove();
					continue;
				}

				String remoteUserName = dirItem.getUserName();

				
				// Each directory entry is checked against the remaining local rows in a linear
				// scan.
				for (Iterator localIterator = userList.iterator(); localIterator.hasNext();) {
					
					
					Object listItem = localIterator.next();

					String userName = (String) ((Object[]) listItem)[0];
					String uuid = (String) ((Object[]) listItem)[1];
					String domain = (String) ((Object[]) listItem)[2];
					boolean isDeleted = (Boolean) ((Object[]) listItem)[3];
					
					// The UUID and domain must both match. A live local match means the user is
					// already imported: both entries are removed, so it is not listed and its row
					// is not matched again. A deleted local match marks the entry UNDELETABLE. The
					// UUID is never null here because the mapper rejects entries without one.
					if (dirItem.getDirectoryUuid().equals(uuid) && dirItem.getDomainName().equals(domain)) {
						if (isDeleted) {
							dirItem.setState(DirectoryUserBase.State.UNDELETABLE);
							break;
						} else {
							localIterator.remove();
							remoteIterator.remove();
							break;
						}
					} else if (remoteUserName.equalsIgnoreCase(userName)) {
						if (isDeleted) {

							// A deleted local account that has the external guest's name cannot be
							// replaced by the directory user.
							if (remoteUserName.equalsIgnoreCase(externalGuestUsername)) {
								dirItem.setState(DirectoryUserBase.State.UNIMPORTABLE);
								dirItem.setDescription(NoopTranslator.ENGINE_TRANSLATE("Internal account with the same name exists.", "serverMessage"));
							} else {
								dirItem.setState(DirectoryUserBase.State.UNDELETABLE);
							}

						} else {
							dirItem.setState(DirectoryUserBase.State.MERGEABLE);
							dirItem.setDescription(NoopTranslator.ENGINE_TRANSLATE("User already exists, can be switched to directory service.", "serverMessage"));
						}
					}
				}
			}
			// The page now holds only entries not yet imported, each with any state set above.
			directoryUsers.addAll(pagedRemoteUsers.getResultList());
		} while (cookie != null && cookie.getCookie() != null);

		return directoryUsers;
	}

	private PagedResult listGroupsFromDirectory(PagedResultsCookie cookie) throws DirectoryServiceException {
		try {
			return ldapTemplate.search(getGroupsSearchBase(), getGroupSearchFilter().encode(), null, STANDART_CONTROLS, GROUPS_CONTEXT_MAPPER, cookie);
		} catch (Exception ex) {

			Throwable causeEx = ex.getCause();
			if (causeEx != null && causeEx instanceof AuthenticationException) {
				throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("Cannot list groups from domain %1: login failure", "serverMessage"), getDomainName());
			} else {
				throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("Cannot list groups from domain %1", "serverMessage"), ex, getDomainName());				
			}
		}
	}

	public List<DirectoryGroup> listGroups() throws DirectoryServiceException {

		Session session = database.getSession();
		Query query = session.createQuery("select groupName, directoryUuid, domainName, deleted from UserGroup"); //NOI18N
		// Disabling the filter after createQuery still takes effect, because filters apply when
		// list() executes the query.
		session.disableFilter("notDeletedObjects"); //NOI18N
		List groupList = query.list();

		List<DirectoryGroup> directoryGroups = new ArrayList<DirectoryGroup>();
		PagedResultsCookie cookie = null;

		do {
			PagedResult pagedRemoteGroups = listGroupsFromDirectory(cookie);
			cookie = pagedRemoteGroups.getCookie();

			ListIterator<DirectoryGroup> remoteIterator = pagedRemoteGroups.getResultList().listIterator();
			for (;remoteIterator.hasNext();) {
				DirectoryGroup dirItem = remoteIterator.next();
				
				if (dirItem == null) {
					remoteIterator.remove();
					continue;
				}
				
				for (Iterator localIterator = groupList.iterator(); localIterator.hasNext();) {
					
					{
						Object[] listItem = (Object[]) localIterator.next();
						String groupName = (String) listItem[0];
						String uuid = (String) listItem[1];
						String domain = (String) listItem[2];
						boolean isDeleted = (Boolean) listItem[3];
						
						// Groups can be mapped without a UUID, so this check guards against null
						// before comparing UUID and domain.
						if (dirItem.getDirectoryUuid() != null && dirItem.getDirectoryUuid().equals(uuid) && dirItem.getDomainName().equals(domain)) {
							if (isDeleted) {
								dirItem.setState(DirectoryUserBase.State.UNDELETABLE);
								break;
							} else {
								remoteIterator.remove();
								localIterator.remove();
								break;
							}
						} else if (dirItem.getGroupName().equalsIgnoreCase(groupName)) {
							if (isDeleted) {
								dirItem.setState(DirectoryUserBase.State.UNDELETABLE);
								break;
							} else {
								dirItem.setState(DirectoryUserBase.State.MERGEABLE);
								dirItem.setDescription(NoopTranslator.ENGINE_TRANSLATE("Group already exists, can be switched to directory service.", "serverMessage"));
								break;
							}
						}
					}
				}
			}

			directoryGroups.addAll(pagedRemoteGroups.getResultList());
		} while (cookie != null && cookie.getCookie() != null);

		return directoryGroups;
	}

	protected DirectoryGroup searchResultToGroup(DirContextAdapter searchResult) throws NamingException {
		return searchResultToGroup(searchResult, new DirectoryGroup());
	}

	/**
	 * Returns null when the group-name attribute is missing, and GROUPS_CONTEXT_MAPPER passes that
	 * null on. The domain is always this service's domain, not a value read from the entry.
	 */
	protected DirectoryGroup searchResultToGroup(DirContextAdapter searchResult, DirectoryGroup group) throws NamingException {

		Attributes attributes = searchResult.getAttributes();

		Attribute att = attributes.get(getGroupNameAtribute());
		if (att == null) {
			return null;
		}

		group.setGroupName(att.get().toString());

		att = attributes.get("description"); //NOI18N
		if (att != null) {
			group.setDescription(att.get().toString());
		}

		att = attributes.get(getDirectoryUuidAttribute());
		if (att != null) {
			group.setDirectoryUuid(DirectoryServiceToolbox.uuidStringFromAttribute(att.get()));
		}

		Attribute imageAttr = attributes.get(getProfileImageAttribute());
		if (imageAttr != null) {
			group.setPhoto((byte[]) imageAttr.get());
		}

		// A subclass returns null from getPrimaryGroupAttribute when it has no primary-group
		// attribute; the ID then stays null.
		String primaryGroupId = null;
		String pgAttrName = getPrimaryGroupAttribute();
		if (pgAttrName != null) {
			Attribute pgAttr = attributes.get(getPrimaryGroupAttribute());
			if (pgAttr != null) {
				primaryGroupId = (String) pgAttr.get();
			}
		}

		group.setDomainName(getDomainName());
		group.setDn(searchResult.getNameInNamespace());
		group.setPrimaryGroupID(primaryGroupId);

		return group;
	}

	protected DirectoryUser searchResultToUser(DirContextAdapter searchResult) throws NamingException {
		String dn = searchResult.getNameInNamespace();
		Attributes attrs = searchResult.getAttributes();
		return atrributesToUser(attrs, dn);
	}

	protected DirectoryUser atrributesToUser(Attributes attrs, String dn) throws NamingException {
		return atrributesToUser(attrs, dn, new DirectoryUser());
	}

	/**
	 * Returns null, so the entry is dropped, when the name attribute is missing, the principal
	 * cannot be split into user and domain, or the UUID attribute is missing. Only the
	 * missing-UUID case is logged.
	 */
	protected DirectoryUser atrributesToUser(Attributes attrs, String dn, DirectoryUser newUser) throws NamingException {

		Attribute principalNameAttr = attrs.get(getUserNameAttribute());
		if (principalNameAttr == null) {
			return null;
		}

		String principalName = principalNameAttr.get().toString();

		// The subclass must return exactly two non-null parts, user name first and domain second.
		String[] userNameAndDomain = getUserNameAndDomainFromPrincipalName(principalName, dn);
		if (userNameAndDomain == null || userNameAndDomain.length != 2) {
			return null;
		}

		String userName = userNameAndDomain[0];
		String domain = userNameAndDomain[1];
		if (userName == null || domain == null) {
			return null;
		}

		// If there is no full-name attribute, the raw principal name is used as the full name.
		String fullName = principalName;
		Attribute fullNameAttr = attrs.get(getUserFullNameAtribute());
		if (fullNameAttr != null) {
			fullName = fullNameAttr.get().toString();
		}

		String emailAddress = userName + "@" + getDomainName(); //NOI18N
		Attribute emailAddressAttr = attrs.get("mail"); //NOI18N
		if (emailAddressAttr != null) {
			emailAddress = emailAddressAttr.get().toString();
		}

		String description = null;
		Attribute descriptionAttr = attrs.get("description"); //NOI18N
		if (descriptionAttr != null) {
			description = descriptionAttr.get().toString();
		}

		boolean enabled = isAccountEnabled(attrs);

		Attribute uuidAttr = attrs.get(getDirectoryUuidAttribute());
		if (uuidAttr != null) {

			String uuid = DirectoryServiceToolbox.uuidStringFromAttribute(uuidAttr.get());

			byte[] image = null;

			String imgAttName = getProfileImageAttribute();
			if (imgAttName != null) {
				Attribute imageAttr = attrs.get(getProfileImageAttribute());
				if (imageAttr != null) {
					image = (byte[]) imageAttr.get();
				}
			}

			String primaryGroupId = null;
			String pgAttrName = getPrimaryGroupAttribute();
			if (pgAttrName != null) {
				Attribute pgAttr = attrs.get(getPrimaryGroupAttribute());
				if (pgAttr != null) {
					primaryGroupId = (String) pgAttr.get();
				}
			}

			newUser.setPrimaryGroupID(primaryGroupId);
			// The user name and domain are lowercased; the domain comparison in listUsers uses
			// case-sensitive equals against the stored value.
			newUser.setUserName(userName.toLowerCase()); //NOI18N
			newUser.setDomainName(domain.toLowerCase()); //NOI18N
			newUser.setEmailAddress(emailAddress);
			newUser.setDescription(description);
			newUser.setPhoto(image);
			newUser.setDirectoryUuid(uuid);
			newUser.setFullName(fullName);
			newUser.setEnabled(enabled);
			newUser.setDn(dn);

			return newUser;
		} else {
			LogService.warningLogger().warn(String.format("User %s could not be imported, uid atribute %s is missing.", principalName, getDirectoryUuidAttribute())); //NOI18N
			return null;
		}
	}

	public DirectoryUser findUser(final String userName, final String domain) {

		DirectoryUser user = null;
		String principalName = getPrincipalName(userName, domain);

		try {
			
			// "{0}" is a placeholder that the template fills from the argument array with the
			// principal name. The result is accepted only if its name equals the requested
			// userName, ignoring case; a mismatch is logged and yields null.
			Filter filter = (new AndFilter()).and(getUserSearchFilter()).and(new EqualsFilter(getUserNameAttribute(), "{0}"));
			user = (DirectoryUser) ldapTemplate.searchForObject(getUsersSearchBase(), filter.encode(), new Object[]{principalName}, STANDART_CONTROLS, USER_CONTEXT_MAPPER);

			if (user.getUserName().equalsIgnoreCase(userName)) {
				return user;
			}

			LogService.mainLogger().warn(String.format("Search for user %s returned object with userName=%s", userName, user.getUserName()));
			return null;

		} catch (Exception ex) {
			LogService.mainLogger().warn(String.format("Cannot find user %s", principalName), ex);
			return user;
		}
	}
	
	public DirectoryUser findUserByUuid(final String directoryUuid, boolean extended) {
		try {
			
			Filter filter = (new AndFilter()).and(getUserSearchFilter()).and(new EqualsFilter(getDirectoryUuidAttribute(), "{0}"));
			// The UUID string is converted to the subclass's stored attribute form so the equality
			// filter can match. The extended flag selects EXTENDED_CONTROLS; any failure is logged
			// and yields null.
			return (DirectoryUser) ldapTemplate.searchForObject(getUsersSearchBase(), filter.encode(), new Object[]{uuidStringToAttribute(directoryUuid)}, extended ? EXTENDED_CONTROLS : STANDART_CONTROLS, USER_CONTEXT_MAPPER);
			
		} catch (Exception ex) {
			LogService.mainLogger().warn(String.format("Cannot find user with guid=%s", directoryUuid), ex);
			return null;
		}
	}

	public DirectoryGroup findGroupByUuid(final String directoryUuid, boolean extended) {

		DirectoryGroup group = null;
		try {
			Filter filter = (new AndFilter()).and(getGroupSearchFilter()).and(new EqualsFilter(getDirectoryUuidAttribute(), "{0}"));
			// Same lookup as findUserByUuid, but against the group base and group filter; a
			// failure leaves group null.
			group = (DirectoryGroup) ldapTemplate.searchForObject(getGroupsSearchBase(), filter.encode(), new Object[]{uuidStringToAttribute(directoryUuid)}, extended ? EXTENDED_CONTROLS : STANDART_CONTROLS, GROUPS_CONTEXT_MAPPER);

		} catch (Exception ex) {
			LogService.mainLogger().warn(String.format("Cannot find group with guid=%s", directoryUuid), ex);
		}
		return group;
	}

	//abstract data retrieving
	public abstract String getDirectoryUuidAttribute();

	/**
	 * Called during construction, from createConnections, to pick the server passed to server
	 * lookup and context-source creation.
	 */
	protected abstract String getLdapSrv();

	public abstract String getUserFullNameAtribute();

	public abstract String getUserNameAttribute();

	/**
	 * Its result is used both as the bind filter value in authenticateUser and as the search value
	 * in findUser.
	 */
	protected abstract String getPrincipalName(String userName, String domain);

	protected abstract Filter getGroupSearchFilter();

	protected abstract Filter getUserSearchFilter();
	
	//abstract user operations
	protected abstract String[] getUserNameAndDomainFromPrincipalName(String principalName, String dn);

	/**
	 * Evaluated for every mapped user before the UUID check, so it must work on any entry's
	 * attributes.
	 */
	protected abstract boolean isAccountEnabled(Attributes attributes) throws NamingException;

	public abstract String getPrimaryGroupAttribute();

	public abstract String getGroupNameAtribute();

	//abstract photo retrieving
	public abstract String getProfileImageAttribute();

	//time formatting
	protected abstract String formatGeneralizedTime(Date date);

	/**
	 * Must produce the value form the directory stores for the UUID attribute; otherwise the
	 * equality filters in the UUID lookups match nothing.
	 */
	protected abstract Object uuidStringToAttribute(String uuid);
}
