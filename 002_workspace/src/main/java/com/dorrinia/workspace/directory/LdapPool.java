package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.translations.NoopTranslator;

import javax.naming.directory.DirContext;

import org.apache.commons.lang.StringUtils;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.pool.factory.MutablePoolingContextSource;

/**
 * Pool over the target context source built by LdapConnectionToolbox.createContextSource.
 */
public class LdapPool extends MutablePoolingContextSource {
 
  /*
   * 
   * Get a context using the supplied principal and credentials.
   * 
   * @param principal the principal of the Context.
   * 
   * @param credentials the credentials of the Context.
   * 
   * @return An open DirContext.
   * 
   * @throws NamingException If the credentials are empty or no Context could be retrieved.
   */
  @Override
  public DirContext getContext(String principal, String credentials) throws NamingException {
    // Empty credentials are refused before any bind, because an empty password would otherwise be
    // an unauthenticated bind.
    if (StringUtils.isEmpty(credentials)) {
      // Spring's NamingException is abstract, hence the empty anonymous subclass.
      throw new NamingException(NoopTranslator.ENGINE_TRANSLATE("User credentials must not be empty", "serverMessage")) {
      };
    }

    // Goes straight to the wrapped context source, so contexts bound with user credentials never
    // enter the pool.
    return getContextSource().getContext(principal, credentials);
  }

}
