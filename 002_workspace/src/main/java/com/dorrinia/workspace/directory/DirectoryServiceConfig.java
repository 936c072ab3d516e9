/*
 * Holds one directory-service connection setup as a mutable bean and converts it between three
 * forms: a JSON object exchanged with a client, a flat string map for the stored configuration,
 * and the bean itself, with BeanUtils reflection over the getters and setters doing the mapping.
 * After any bulk update, applyProperties fills a missing LDAP search suffix from the domain name
 * and then checks that the suffix maps back to the same domain, which keeps the two consistent.
 * setPassword and getPassword pass the stored scrambled value through unchanged, while the
 * ...Unscrambled pair converts it. test() sends a connection check to the service class that
 * matches the type.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.PasswordScrambler;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.validation.constraints.Size;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.Converter;
import org.apache.commons.lang.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectoryServiceConfig  {
	public static final String SEARCH_BASE_ALIAS = "{base}";

	@Size(max=255)
	private String domainName = "";
	private Type type;
	private boolean useAutoServerLookup;
	@Size(max=255)
	private String primaryServerName;
	@Size(max=255)
	private String secondaryServerName;
	private boolean useSSL;
	@Size(max=255)
	private String username;
	/**
	 * Scrambled when set through the constructor or setPasswordUnscrambled; setPassword stores its
	 * argument as given.
	 */
	private String password;
	@Size(max=255)
	private String ldapSearchSuffix;
	@Size(max=255)
	private String usersSearchBasePattern;
	@Size(max=255)
	private String groupsSearchBasePattern;
	private Date lastSyncTime;
	private long syncInterval;
	private boolean enabled;
	/**
	 * Defaults to 1000 from the constructor; no bound is checked here.
	 */
	private int maxPageSize;
	
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setDomainName(String domainName) {
		// A null argument throws NullPointerException here; when the call comes from
		// applyProperties, the failure is caught and rethrown as a DirectoryServiceException.
		this.domainName = domainName.toLowerCase();
	}
	
	public String getDomainName() {
		return domainName;
	}
	
	/**
	 * applyProperties overwrites only the keys present in its map, so these are the values of
	 * every key that a stored or posted config leaves out.
	 */
	public DirectoryServiceConfig() {
		type = Type.activedirectory;
		usersSearchBasePattern = SEARCH_BASE_ALIAS;
		groupsSearchBasePattern = SEARCH_BASE_ALIAS;
		primaryServerName = secondaryServerName = "";
		username = "";
		// The empty default still goes through the scrambler, so the field has the same form as
		// after setPasswordUnscrambled.
		password = PasswordScrambler.scramblePassword("");
		syncInterval = 15*60; 
		// The epoch, so a new config carries a non-null last sync time that is earlier than any
		// real one.
		lastSyncTime = new Date(0); 
		useAutoServerLookup = true;
		useSSL = false;
		enabled = false;
		ldapSearchSuffix = "";
		maxPageSize = 1000;
	}

	public enum Type { activedirectory, opendirectory, keriodirectory}
	/**
	 * Accepts letter/digit labels joined by single '-' or '.' characters, optionally followed by
	 * ':' and digits; "a-b.c:389" matches, while "a..b" or a leading '-' does not.
	 */
	public static final String DOMAIN_NAME_REGEXP = "^[a-zA-Z0-9]+([-\\.][a-zA-Z0-9]+)*([:][0-9]*)?$";

	public String getPassword() {
		return password;
	}

	public String getPasswordUnscrambled() {
		return PasswordScrambler.unscramblePassword(password);
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPasswordUnscrambled(String password) {
		this.password = PasswordScrambler.scramblePassword(password);
	}

	public String getPrimaryServerName() {
		return primaryServerName;
	}

	public void setPrimaryServerName(String primaryServerName) {
		this.primaryServerName = primaryServerName;
	}

	public String getSecondaryServerName() {
		return secondaryServerName;
	}

	public void setSecondaryServerName(String secondaryServerName) {
		this.secondaryServerName = secondaryServerName;
	}

	public DirectoryServiceConfig.Type getType() {
		return type;
	}

	/**
	 * valueOf needs the exact constant name, e.g. "opendirectory"; other text, including a change
	 * of case, throws IllegalArgumentException, and null throws NullPointerException.
	 */
	public void setType(String type) {
		this.type = DirectoryServiceConfig.Type.valueOf(type);
	}
	
	public void setType(DirectoryServiceConfig.Type type) {
		this.type = type;
	}

	public boolean getUseAutoServerLookup() {
		return useAutoServerLookup;
	}

	public void setUseAutoServerLookup(boolean useAutoServerLookup) {
		this.useAutoServerLookup = useAutoServerLookup;
	}

	public boolean getUseSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/**
	 * @param ldapSearchSuffix search sufix for ldap searching
	 */
	public void setLdapSearchSuffix(String ldapSearchSuffix) {
		this.ldapSearchSuffix = ldapSearchSuffix;
	}

	/**
	 * @return search sufix for ldap
	 */
	public String getLdapSearchSuffix() {
		return ldapSearchSuffix;
	}
	
	public String getGroupsSearchBasePattern() {
		return groupsSearchBasePattern;
	}

	public void setGroupsSearchBasePattern(String groupsSearchBasePattern) {
		this.groupsSearchBasePattern = groupsSearchBasePattern;
	}

	/**
	 * @return the usersSearchBasePattern
	 */
	public String getUsersSearchBasePattern() {
		return usersSearchBasePattern;
	}
	
	public void setUsersSearchBasePattern(String usersSearchBasePattern) {
		this.usersSearchBasePattern = usersSearchBasePattern;
	}

	public void setLastSyncTime(Date lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public void setSyncInterval(long syncInterval) {
		this.syncInterval = syncInterval;
	}

	public Date getLastSyncTime() {
		return lastSyncTime;
	}
	
	public long getSyncInterval() {
		return syncInterval;
	}

	public int getMaxPageSize() {
		return maxPageSize;
	}

	public void setMaxPageSize(int maxPageSize) {
		this.maxPageSize = maxPageSize;
	}
	
	
	/**
	 * Exports only identity and switches; the password, search base patterns, sync fields and
	 * maxPageSize are left out, so this object never carries the password.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("domainName", getDomainName());
		json.put("type", getType());
		json.put("useAutoServerLookup", getUseAutoServerLookup());
		json.put("primaryServerName", getPrimaryServerName());
		json.put("secondaryServerName", getSecondaryServerName());
		json.put("useSSL", getUseSSL());
		json.put("username", getUsername());
		json.put("ldapSearchSuffix", getLdapSearchSuffix());
		json.put("enabled", isEnabled());
		return  json;
	}
	
	/**
	 * Copies every top-level JSON key into a map for applyProperties; BeanUtils ignores keys that
	 * match no bean property, and the domain/suffix check applies as for stored properties.
	 */
	public void applyJSON(JSONObject json) throws JSONException, WorkspaceServerException
	{
		Map<String, Object> args = new HashMap<String, Object>();
		for( Iterator<String> i = json.keys(); i.hasNext(); ){
			String key = i.next();
			args.put(key, json.get(key));
		}
		applyProperties(args);
		// Must run after applyProperties: populate would already have stored a posted "password"
		// key raw through setPassword, and this line replaces it with the scrambled form.
		if (json.has("password")) {
			setPasswordUnscrambled(json.getString("password"));
		}
	}
	
	/**
	 * Example: domain "test.example" with an empty suffix gets the suffix "DC=test,DC=example";
	 * extractDomain maps that back to "test.example", so the check passes, while a suffix for a
	 * different domain throws.
	 */
	public void applyProperties(Map props) throws DirectoryServiceException{
		try {
			BeanUtils.populate(this, props);
			// If the domain is empty too, extractSearchSuffix throws, and the values populate
			// already set stay on this object.
			if (StringUtils.isEmpty(getLdapSearchSuffix())) {
				setLdapSearchSuffix(extractSearchSuffix());
			}
			
			String extracted = extractDomain();
			// Case-insensitive, so a difference only in letter case does not fail the check.
			if (!extracted.equalsIgnoreCase(getDomainName()))
				throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("Domain name %1 does not match search suffix %2", "serverMessage"), getDomainName(), getLdapSearchSuffix());
		}catch (DirectoryServiceException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new DirectoryServiceException("Applying of properies failed", ex);
		}
	}
	
	/**
	 * On any exception it logs and returns what was collected up to that point, which can be
	 * empty; the password key holds the scrambled value from getPassword.
	 */
	public Properties toProperties() {
		Properties properties = new Properties();
		try {
			Map propertyMap =  BeanUtils.describe(this);
			propertyMap.remove("passwordUnscrambled"); //we dont't want to duplicate info
			//no date type field allowed in properties map, convert to string
			Converter lookup = ConvertUtils.lookup(Date.class);
			// Reads the field directly and overwrites describe's entry for it.
			propertyMap.put("lastSyncTime", lookup.convert(String.class, lastSyncTime));

			//go throught property map and put it into properties
			for( Object key : propertyMap.keySet()){
				// Skips describe's entry for getClass, and skips null values because Properties, a
				// Hashtable, rejects them.
				if (key.equals("class")) continue;
				Object value = propertyMap.get(key);
				if (value != null) properties.put(key, value);
			}
		} catch( Exception ex) {
			LogService.mainLogger().error("Cannot convert bean properties to properties", ex);
		}

		return properties;
	}
	
	/**
	 * Test connection according to current settings
	 * @throws DirectoryServiceException
	 */
	public void test() throws DirectoryServiceException {
		// A null type makes this switch throw NullPointerException before any case runs.
		switch(type)
		{
		case activedirectory:
			ActiveDirectoryService.test(this);
			break;
		case opendirectory:
			OpenDirectoryService.test(this);
			break;
		case keriodirectory:
			DorriniaDirectoryService.test(this);
			break;
		default:
			throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("Unknown directory service type: %1", "serverMessage"), type.toString());
		}
	}
	
	/**
	 * @return domain name format es. test.example
	 * @throws DirectoryServiceException 
	 */
	public String extractDomain() throws DirectoryServiceException {
		
		// Unlike extractSearchSuffix, there is no fallback to the other field; a suffix that
		// yields no domain is reported as invalid instead of returning an empty value.
		if (StringUtils.isNotEmpty(getLdapSearchSuffix())) {
			String domain = LdapConnectionToolbox.domainFromSearchBase(getLdapSearchSuffix());
			if (StringUtils.isEmpty(domain)) {
				throw new DirectoryServiceException("Invalid LDAP search suffix %1.", getLdapSearchSuffix());
			}
			return domain;
		} else {
			throw new DirectoryServiceException("Missing domain name or ldap search suffix in the configuration.");
		}
	}
	
	/**
	 * @return sufix format es. DC=test,DC=example
	 * @throws DirectoryServiceException missing domain in configuration
	 */
	public String extractSearchSuffix() throws DirectoryServiceException {
		// isNotEmpty treats both null and "" as missing, so either one leads to the exception.
		if (StringUtils.isNotEmpty(getDomainName())) 
			return LdapConnectionToolbox.domainToSearchBase(getDomainName());
		
		throw new DirectoryServiceException("Missing domain name in the configuration");
	}
	
}
