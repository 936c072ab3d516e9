/*
 * Keeps a user's authorization state in the HTTP session of the current request, which it reaches
 * through the injected RequestContext. isValid checks the session's application attribute against
 * a required ApplicationType. addExternalAccess records granted external sharings in a session map
 * keyed by tenant public id, and canAccessExternally and hasExcernalAccessFor read that map back.
 * storeToSession puts the object itself in the session, and fromSession retrieves it. The context
 * and storage fields are transient, so readObject looks them up again after the object is
 * deserialized.
 */
package com.dorrinia.workspace.login.authorize;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.login.identity.Identity;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.workspace.sharing.ExternalSharingAuthorization;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpSession;

/**
 * Maintains authorization data.
 * 
 */
public class Authorization implements Serializable {

	/** Serial version UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so these are not written when the session is serialized; readObject repopulates
	 * both, otherwise they would be null after restore.
	 */
	protected transient RequestContext   context;
	protected transient TenantStorage storage;
	
	public final static String EXT_SHARINGS_ATR_NAME = "externalSharings";
	public static final String APPLICATION_ATTRIBUTE = "application";
	public static final String AUTHORIZATION_ATTRIBUTE = "authorization";

	@Inject
	public Authorization(final RequestContext context, final TenantStorage storage) {
		this.context = context;
		this.storage = storage;
	}
	
	/**
	 * @return current session
	 */
	public HttpSession getSession() {
			return context.getHttpSession();
	}

	/**
	 * Hydrates object state
	 * 
	 * @param in
	 *            object stream
	 * @throws IOException
	 */
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Restores the non-transient state first; the service lookups that follow refill the
		// transient fields.
		in.defaultReadObject();
		context = ApplicationServiceProvider
				.getInstance(RequestContext.class);
		storage = ApplicationServiceProvider
				.getInstance(TenantStorage.class);
	}

	public boolean isValid(final ApplicationType required) {
		HttpSession session = this.getSession();
		if (session == null) {
			return false;
		}
		// Same attribute as APPLICATION_ATTRIBUTE; the match rule is delegated to
		// required.isSubTypeOf, and a missing attribute passes null as actual.
		final ApplicationType actual = (ApplicationType) session.getAttribute("application");
		if (!required.isSubTypeOf(actual)) {
			return false;
		}
		return true;
	}

	public void invalidate() {
		HttpSession session = this.getSession();
		if (session != null) {
			session.invalidate();
		}
	}

	public void storeToSession() {
		HttpSession session = this.getSession();
		if (session != null) {
			session.setAttribute("authorization", this);
		}
	}

	/**
	 * Returns true only if addExternalAccess recorded this sharing for the same tenant; a missing
	 * session, null tenant or absent map yields false.
	 */
	public boolean canAccessExternally(ExternalSharing externalSharing, Tenant tenant) {
		HttpSession session = this.getSession();
		if (session == null) {
			return false;
		}

		Set<ExternalSharingAuthorization> ids = this.extractSharings(session, tenant);

		if (ids == null) {
			return false;
		}
		// Membership is tested with a new wrapper, so it relies on ExternalSharingAuthorization's
		// equals and hashCode.
		return ids.contains(new ExternalSharingAuthorization(externalSharing));
	}

	/**
	 * Returns null, not an empty set, for a null tenant, a missing map, or a tenant with no
	 * entries.
	 */
	private Set<ExternalSharingAuthorization> extractSharings(HttpSession session, Tenant tenant) {
		if(tenant == null) {
			return null;
		}

		Map<String, Set<ExternalSharingAuthorization>> externals = (Map<String, Set<ExternalSharingAuthorization>>) session.getAttribute(EXT_SHARINGS_ATR_NAME);
		if (externals == null) {
			return null;
		}
		return externals.get(tenant.getPublicId());
	}

	/**
	 * Yields null if storeToSession was never called on this session.
	 */
	public static Authorization fromSession(HttpSession session) {
		return (Authorization) session.getAttribute("authorization");
	}

	public void addExternalAccess(ExternalSharing externalSharing, Tenant tenant) {
		HttpSession session = this.getSession();
		if (session == null) {
			return;
		}
		// Created lazily and placed in the session before filling, so later additions mutate that
		// stored map in place.
		Map<String, Set<ExternalSharingAuthorization>> externals = (Map<String, Set<ExternalSharingAuthorization>>) session.getAttribute(EXT_SHARINGS_ATR_NAME);
		if (externals == null) {
			externals = new HashMap<String, Set<ExternalSharingAuthorization>>();
			session.setAttribute(EXT_SHARINGS_ATR_NAME, externals);
		}

		// Example: the first grant for tenant public id "t1" produces {"t1": {sharingA}}; a second
		// grant adds to that set, and duplicates collapse.
		Set<ExternalSharingAuthorization> ids = externals.get(tenant.getPublicId());
		if (ids == null) {
			ids = new HashSet<ExternalSharingAuthorization>(1);
			externals.put(tenant.getPublicId(), ids);
		}
		ids.add(new ExternalSharingAuthorization(externalSharing));
	}

	public void storeUserIdentityToSession(Identity identity) {
		HttpSession session = this.getSession();
		User user = identity.getUser();
		session.setAttribute("currentUser", user.getId());
		session.setAttribute("currentUserPrincipalName", user.getPrincipalName());
		session.setAttribute("currentTenant", identity.getTenant());
	}

	public boolean isExteranlOnly() {
		HttpSession session = this.getSession();
		return ApplicationType.EXTERNAL.equals(session.getAttribute("application"));
	}

	/**
	 * True when the tenant equals the currentTenant stored by storeUserIdentityToSession, or when
	 * at least one sharing is recorded for it.
	 */
	public boolean hasExcernalAccessFor(Tenant t) {
		HttpSession session = this.getSession();
		if (session == null) {
			return false;
		}
		if (t.equals(session.getAttribute("currentTenant"))) {
			return true;
		}
		Set<ExternalSharingAuthorization> sharings = this.extractSharings(session, t);
		return sharings != null && !sharings.isEmpty();
	}
}
