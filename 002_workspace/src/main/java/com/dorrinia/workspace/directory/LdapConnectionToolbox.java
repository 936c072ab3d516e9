package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.network.EasySSLSocketFactory;
import com.dorrinia.workspace.translations.NoopTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang.StringUtils;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.core.support.SimpleDirContextAuthenticationStrategy;
import org.springframework.ldap.pool.DirContextType;

/**
 * LDAP Connection utility class
 */
public class LdapConnectionToolbox {

  /**
   * Creates a list of LDAP servers for the domain config, using DNS SRV records
   * when automatic lookup is enabled
   *
   * @param config     The domain
   * @param ldapServer DNS SRV name to look up
   * @return host names of the servers
   * @throws DirectoryServiceException when lookup fails
   */
  public static List<String> dnsLookUpForServers(DirectoryServiceConfig config, String ldapServer) throws DirectoryServiceException {
    // AUTO LDAP OR DC - DNS lookup servers
    if (config.getUseAutoServerLookup()) {
      // SRV lookups go through the JNDI DNS provider, so no LDAP connection is made at this stage.
      List<String> serverNames = new ArrayList<>();
      try {
        // LookUp servers
        Properties dnsEnv = new Properties();
        dnsEnv.setProperty("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
        DirContext dnsContext = new InitialDirContext(dnsEnv);

        // Only SRV records are requested. An SRV name with no records leaves the attribute null
        // and gives back an empty list rather than an error.
        Attributes attrs = dnsContext.getAttributes(ldapServer, new String[]{"SRV"});
        Attribute attr = attrs.get("SRV"); 
        if (attr != null) {
          NamingEnumeration names = attr.getAll();
          while (names.hasMoreElements()) {
            String record = (String) names.next();
            // An SRV record reads "priority weight port target". Splitting with a limit of 4 keeps
            // the target host whole in parts[3]. The priority, weight and port are dropped, so
            // servers come back in DNS order.
            String[] parts = record.split(" ", 4);
            // A malformed record is skipped with a warning, so the other records can still be
            // used.
            if (parts.length != 4) {
              LogService.mainLogger().warn(String.format("Incorrectly formatted SRV record for domain %s: %s", config.getDomainName(), record));
              continue;
            }
            serverNames.add(parts[3]);
          }
        }
        dnsContext.close();
        return serverNames;

      } catch (NamingException ex) {
        // Any DNS naming failure, including an unknown SRV name, surfaces as a
        // DirectoryServiceException.
        throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("DNS lookup failure", "serverMessage"), ex);
      }

    } else { // Manual LDAP Server
      // With manual configuration the SRV name is not used.
      return lookUpForServers(config, ldapServer);
    }

  }
  
  
  /**
   * Creates a list of the manually configured LDAP servers for the domain config
   *
   * @param config     The domain
   * @param ldapServer DNS SRV name of the LDAP service
   * @return primary and secondary server names that are set
   * @throws DirectoryServiceException when automatic lookup is configured
   */
  public static List<String> lookUpForServers(DirectoryServiceConfig config, String ldapServer) throws DirectoryServiceException {
    List<String> serverNames = new ArrayList<>();
    // AUTO LDAP OR DC - DNS lookup servers
    if (config.getUseAutoServerLookup()) {
      // This method serves only manual configuration, so callers must use dnsLookUpForServers when
      // auto lookup is on.
      throw new DirectoryServiceException("LDAP server lookup in DNS SRV records is not supported");

    } else { // Manual LDAP Server
      // Null or empty entries are left out, so the list can hold 0, 1 or 2 names, primary first.
      if (!StringUtils.isEmpty(config.getPrimaryServerName())) {
        serverNames.add(config.getPrimaryServerName());
      }
      if (!StringUtils.isEmpty(config.getSecondaryServerName())) {
        serverNames.add(config.getSecondaryServerName());
      }
      return serverNames;
    }

  }

  /**
   * Construct LDAP search base from domain
   *
   * @param domain domain in standard form
   * @return search base
   */
  public static String domainToSearchBase(String domain) {
    // Each dot-separated label becomes one DC component, for example "corp.local" gives
    // "DC=corp,DC=local".
    String[] split = domain.split("\\.");
    StringBuilder sb = new StringBuilder();
    for (String token : split) {
      sb.append("DC=").append(token).append(",");
    }
    if (sb.length() > 0) {
      // Drops the trailing comma left by the loop.
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }

  /**
   * Construct domain from LDAP search base. 
   * @param dn search base
   * @return domain
   */
  public static String domainFromSearchBase(String dn) {
    // Matches DC components in any case and with spaces around "=" and ",". Non-DC parts such as
    // OU or CN are skipped, so "CN=x, ou=y, dc=Corp , DC=local" gives "Corp.local". A DN with no
    // DC part gives "".
    Pattern dcPattern = Pattern.compile("\\s*DC\\s*=\\s*([^,\\s]+)\\s*,?", Pattern.CASE_INSENSITIVE);
    Matcher matcher = dcPattern.matcher(dn);
    StringBuilder sb = new StringBuilder();
    while (matcher.find()) {
      sb.append(matcher.group(1)).append(".");
    }
    if (sb.length() > 0) {
      sb.setLength(sb.length() - 1);
    }
    return sb.toString();
  }

  /**
   * Checks that each of the given servers can be connected to and validated
   *
   * @param dirConfig config for LDAP
   * @param ldapSrv DNS SRV name
   * @param serverNames servers to check
   * @throws DirectoryServiceException
   */
  public static void testConnection(DirectoryServiceConfig dirConfig, String ldapSrv, List<String> serverNames) throws DirectoryServiceException {
    try {
      // Servers are checked in list order, and the first failure stops the loop. An empty list
      // passes without contacting anything.
      for (String server : serverNames) {
        checkLDAPServerReachability(dirConfig, ldapSrv, server);
      }
      
    } catch (DirectoryServiceException ex) {
      // Already-specific errors pass through unchanged, and only other exceptions are wrapped.
      throw ex;
      
    } catch (Exception ex) {
      throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("LDAP test connection failure", "serverMessage"), ex);
    }
  }

  /**
   * Creates a non-pooled LDAP context source for the given servers
   *
   * @param dirConfig config for LDAP
   * @param domainName The domain name
   * @param ldapSrv DNS SRV name
   * @param serverNames servers to connect to
   * @throws DirectoryServiceException when there are no servers, no credentials
   * or the context source cannot be created
   */
  public static LdapContextSource createContextSource(DirectoryServiceConfig dirConfig, String domainName, String ldapSrv, List<String> serverNames)
      throws DirectoryServiceException {
    // administration credentials
    String principalName = dirConfig.getUsername();
    // The administration password is needed in plain form for a simple bind.
    String password = dirConfig.getPasswordUnscrambled();

    LdapContextSource contextSourceTarget = new LdapContextSource();

    try {
      StringBuilder serverNamesString = new StringBuilder();

      for (String name : serverNames) {
        if (name != null && name.length() > 0) {
          if (serverNamesString.length() > 0) {
            serverNamesString.append(" ");
          }
          if (dirConfig.getUseSSL()) {
            serverNamesString.append("ldaps://");
          } else {
            serverNamesString.append("ldap://");
          }
          serverNamesString.append(name);
        }
      }

      // Every exception in this try block, including the checks below, reaches the caller wrapped
      // in the generic failure at the end.
      if (serverNamesString.length() == 0) {
        throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("There are no known LDAP servers for domain %1", "serverMessage"), domainName);
      }

      contextSourceTarget.setUrl(serverNamesString.toString());

      if (principalName == null || principalName.length() == 0 ) {throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("Trying to connect to LDAP server with empty username - domain %1", "serverMessage"), domainName);}
      // An empty password is rejected because LDAP servers treat a simple bind with an empty
      // password as an unauthenticated bind.
      if (password == null || password.length() == 0 ) {throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("Trying to authenticate to LDAP server with empty password: user %1, domain %2", "serverMessage"), principalName, domainName);}
      
      contextSourceTarget.setAuthenticationStrategy(new SimpleDirContextAuthenticationStrategy());
      contextSourceTarget.setUserDn(principalName);
      contextSourceTarget.setPassword(password);
      // JNDI's own connection pooling is off, and pooling is left to LdapPool in createTemplate.
      contextSourceTarget.setPooled(false);
      

      // Let JNDI return these attributes as binary values
      Map<String, String> otherProperties = new HashMap<String, String>();
      // Without this, JNDI decodes these attributes as strings and the GUID, SID and photo bytes
      // become unusable. They come back as byte[] instead.
      otherProperties.put("java.naming.ldap.attributes.binary", "objectGUID objectSid jpegPhoto");

      // Set this environment variable so that Sun JNDI LDAP connections will use a certain factory.
      if (dirConfig.getUseSSL()) {
        otherProperties.put("java.naming.ldap.factory.socket", EasySSLSocketFactory.class.getName());
        otherProperties.put("java.naming.security.protocol", "ssl");
      }

      contextSourceTarget.setBaseEnvironmentProperties(otherProperties);
      // Must run after all setters, because it builds the JNDI environment from them.
      contextSourceTarget.afterPropertiesSet();

      return contextSourceTarget;

    } catch (Exception ex) {
      throw new DirectoryServiceException("Failed to create LDAP context source object.", ex);
    }
  }

  /**
   * Creates a pooled LDAP template on top of the given context source
   *
   * @param contextSourceTarget context source to pool
   * @param config the directory users are fetched from
   * @throws DirectoryServiceException
   */
  public static LdapTemplate createTemplate(LdapContextSource contextSourceTarget, DirectoryServiceConfig config)
          throws DirectoryServiceException {
    LdapPool contextSource = new LdapPool();

    // Pooled contexts are checked by a search on the configured search suffix, both on borrow and
    // while idle, so stale connections are dropped before use.
    DefaultValidator validator = new DefaultValidator();
    validator.setBase(config.getLdapSearchSuffix());
    contextSource.setDirContextValidator(validator);
    
    contextSource.setContextSource(contextSourceTarget);
    contextSource.setTestOnBorrow(true);
    contextSource.setTestWhileIdle(true);
    // At most one pooled context exists at a time for this template.
    contextSource.setMaxTotal(1);

    // The page size for the paged searches comes from the domain config.
    LdapTemplate ldapTemplate = new LdapTemplate(contextSource, config.getMaxPageSize());
    // A PartialResultException, such as one caused by referrals, ends a search with the results
    // gathered so far instead of failing it.
    ldapTemplate.setIgnorePartialResultException(true);

    try {
      ldapTemplate.afterPropertiesSet();
      return ldapTemplate;

    } catch (Exception ex) {
      throw new DirectoryServiceException(NoopTranslator.ENGINE_TRANSLATE("LDAP configuration could not be initialized.", "serverMessage"), ex);
    }
  }

  private static void checkLDAPServerReachability(DirectoryServiceConfig dirConfig, String ldapSrv, String server) throws Exception {
    // Each server gets its own single-URL context source, so a reachable server cannot hide an
    // unreachable one in the list.
    List<String> servers = new ArrayList<>(1);
    servers.add(server);
    LdapContextSource cs = createContextSource(dirConfig, dirConfig.getDomainName(), ldapSrv, servers);

    cs.setPooled(false);
    cs.afterPropertiesSet();

    DefaultValidator validator = new DefaultValidator();
    validator.setBase(dirConfig.getLdapSearchSuffix());

    // Opens a real connection bound with the administration credentials, so bad credentials fail
    // here as well as unreachable hosts.
    DirContext readOnlyContext = cs.getReadOnlyContext();
    try {
      validator.validate(DirContextType.READ_ONLY, readOnlyContext);
      
    } finally {
      // The context is closed even when validation throws.
      if (readOnlyContext != null) {
        readOnlyContext.close();
      }
    }
  }
}
