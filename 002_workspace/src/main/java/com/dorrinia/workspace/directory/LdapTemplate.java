/*
 * Extends the Spring LDAP template with searches that take filter arguments and a search-controls
 * object, in paged and unpaged forms, plus single-result lookups and an authenticate that does not
 * throw. Paged searches attach a paged-results processor sized by the page count fixed at
 * construction. The caller starts with a null cookie and passes back the cookie from each returned
 * PagedResult to get the next page. Unpaged searches and the searchForObject helpers collect every
 * mapped entry into a list, and the helpers reject any count other than one.
 */
package com.dorrinia.workspace.directory;

import com.dorrinia.workspace.logs.LogService;

import java.util.List;

import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.springframework.ldap.control.PagedResult;
import org.springframework.ldap.control.PagedResultsCookie;
import org.springframework.ldap.control.PagedResultsDirContextProcessor;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.AttributesMapperCallbackHandler;
import org.springframework.ldap.core.AuthenticatedLdapEntryContextCallback;
import org.springframework.ldap.core.AuthenticationErrorCallback;
import org.springframework.ldap.core.CollectingNameClassPairCallbackHandler;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.DistinguishedName;
import org.springframework.ldap.core.SearchExecutor;

/**
 * Spring LdapTemplate with paged and filter-argument searches
 *
 */
public class LdapTemplate extends org.springframework.ldap.core.LdapTemplate {

  /**
   * Page size given to every PagedResultsDirContextProcessor built here; createTemplate in
   * LdapConnectionToolbox passes the directory config's maximum page size.
   */
  private final int pagedResultCount;

  public LdapTemplate(ContextSource contextSource, int pagedResultCount) {
    super(contextSource);
    this.pagedResultCount = pagedResultCount;
  }

  /**
   * Paged search mapping attributes of each result.
   */
  public PagedResult search(String base, final String filter, Object[] filterAttrs, final javax.naming.directory.SearchControls sc,
                            AttributesMapper mapper, PagedResultsCookie cookie) {

    // The handler collects the mapped attributes of each entry in arrival order, while the
    // processor adds the paged-results request control and reads the next cookie from the
    // response.
    final AttributesMapperCallbackHandler handler = new AttributesMapperCallbackHandler(mapper);
    final PagedResultsDirContextProcessor processor = new PagedResultsDirContextProcessor(pagedResultCount, cookie);
    search(new SearchExecutor() {

      public NamingEnumeration executeSearch(DirContext ctx) throws NamingException {
        return ctx.search(base, filter, filterAttrs, sc);
      }
    }, handler, processor);
    // The cookie is read from the processor only after the search has run; callers in
    // OpenDirectoryService stop paging when it, or its byte value, is null.
    return new PagedResult(handler.getList(), processor.getCookie());
  }

  /**
   * Paged search with filter arguments mapping each result through a context mapper.
   */
  public PagedResult search(String base, final String filter, Object[] filterAttrs, final javax.naming.directory.SearchControls sc,
                            ContextMapper mapper, PagedResultsCookie cookie) {
    // Captures base, filter, filterAttrs and sc from the enclosing method, so these parameters
    // must stay effectively final.
    final class SearchContextMapperSearchExecutor implements SearchExecutor {

      public NamingEnumeration executeSearch(DirContext ctx) throws NamingException {
        return ctx.search(base, filter, filterAttrs, sc);
      }
    }
    final SearchExecutor executor = new SearchContextMapperSearchExecutor();
    // Builds a DirContextAdapter from each result's attributes and full DN and hands it to the
    // ContextMapper; any NameClassPair that is not a SearchResult is rejected with
    // IllegalArgumentException.
    final class ContextMapperCallbackHandler extends CollectingNameClassPairCallbackHandler {

      public Object getObjectFromNameClassPair(NameClassPair nameClassPair) {
        if (!(nameClassPair instanceof SearchResult)) {
          throw new IllegalArgumentException("Parameter must be an instance of SearchResult");
        }

        SearchResult result = (SearchResult) nameClassPair;

        DirContextAdapter dirContextAdapter = new DirContextAdapter(result.getAttributes(),
                                                                    new DistinguishedName(result.getNameInNamespace()));

        try {
          return mapper.mapFromContext(dirContextAdapter);
        } catch (Exception e) {
          // Mapping failures are rethrown unchecked
          throw new IllegalStateException(e);
        }
      }
    }
    final CollectingNameClassPairCallbackHandler handler = new ContextMapperCallbackHandler();
    final PagedResultsDirContextProcessor processor = new PagedResultsDirContextProcessor(pagedResultCount, cookie);
    search(executor, handler, processor);
    return new PagedResult(handler.getList(), processor.getCookie());
  }

  public Object searchForObject(String base, String filter, Object[] filterAttrs, javax.naming.directory.SearchControls sc,
                                ContextMapper mapper) {
    // A null cookie reads only the first page. A filter matching 3 entries fails with "Expected 1
    // and obtained 3", and no match fails with 0.
    List list = search(base, filter, filterAttrs, sc, mapper, null).getResultList();
    if (list.size() != 1) {
      throw new IllegalStateException("Illegal results count. Expected 1 and obtained " + list.size());
    }
    return list.get(0);
  }

  public Object searchForObject(String base, String filter, javax.naming.directory.SearchControls sc, ContextMapper mapper) {
    return searchForObject(base, filter, null, sc, mapper);
  }

  /**
   * Unpaged variant: no paged-results control is sent, so the list size depends only on the limits
   * in sc and on what the server returns.
   */
  public List search(String base, final String filter, Object[] filterAttrs, final javax.naming.directory.SearchControls sc,
                     AttributesMapper mapper) {
    final class SearchContextMapperSearchExecutor implements SearchExecutor {

      public NamingEnumeration executeSearch(DirContext ctx) throws NamingException {
        return ctx.search(base, filter, filterAttrs, sc);
      }
    }
    final SearchExecutor executor = new SearchContextMapperSearchExecutor();
    final AttributesMapperCallbackHandler handler = new AttributesMapperCallbackHandler(mapper);
    search(executor, handler);
    return handler.getList();
  }

  public Object searchForObject(String base, String filter, Object[] filterAttrs, javax.naming.directory.SearchControls sc,
                                AttributesMapper mapper) {
    // Same exactly-one rule as the paged form, but checked over the whole unpaged list.
    List list = search(base, filter, filterAttrs, sc, mapper);
    if (list.size() != 1) {
      throw new IllegalStateException("Illegal results count. Expected 1 and obtained " + list.size());
    }
    return list.get(0);
  }

  public Object searchForObject(String base, String filter, javax.naming.directory.SearchControls sc, AttributesMapper mapper) {
    return searchForObject(base, filter, null, sc, mapper);
  }
  
  // Logs a warning and returns false if authentication throws.
  @Override
  public boolean authenticate(Name base, String filter, String password, AuthenticatedLdapEntryContextCallback callback, AuthenticationErrorCallback errorCallback) {
    // Any exception from the parent is logged together with the filter and turned into false.
    // Callers therefore get the same false for a rejected password and for errors such as a failed
    // connection or lookup.
    try {
      return super.authenticate(base, filter, password, callback, errorCallback);
    } catch (Exception ex) {
      LogService.mainLogger().warn(String.format("Error while authentication for %s.", filter), ex);
      return false;
    }
  }

}
