/*
 * Holds the servlet request and response of the current thread and answers questions about its
 * session: the logged-in user, principal name, tenant, content-admin flag and authorization.
 * setRequestResponse must be called before the getters, and reset afterwards, because all request
 * threads share this singleton. getCurrentUser loads the user from the database once per request,
 * and only when the session tenant matches the tenant from TenantStorage; otherwise it uses the
 * external guest user. It also listens for LoginEvent and writes an access log line with client
 * info.
 */
package com.dorrinia.workspace;

import com.google.common.eventbus.Subscribe;
import com.dorrinia.workspace.app.ApplicationType;
import com.dorrinia.workspace.app.ClientType;
import com.dorrinia.workspace.events.LoginEvent;
import com.dorrinia.workspace.login.authorize.Authorization;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.Tenant;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.BooleanUtils;
import org.slf4j.Logger;

@Singleton
public class RequestContext
{
	public static final String OMMIT_TENAT_VALIDATION_ATTRIBUTE = "ommitTenatValidation";

	/**
	 * One entry per thread; without reset, a pooled thread would keep the previous request's
	 * entry.
	 */
	private final ThreadLocal<RequestEntry> holder = new ThreadLocal<>();

	private final Database database;
	private final TenantStorage storage;

	@Inject
	public RequestContext(Database database, TenantStorage storage)
	{
		this.database = database;
		this.storage = storage;
	}

	public HttpServletRequest getRequest()
	{
		RequestEntry entry = holder.get();
		return entry == null ? null : entry.request;
	}

	public HttpServletResponse getResponse()
	{
		RequestEntry entry = holder.get();
		return entry == null ? null : entry.response;
	}

	public void setRequestResponse(HttpServletRequest request, HttpServletResponse response)
	{
		holder.set(new RequestEntry(request, response));
	}

	public void reset()
	{
		holder.remove();
	}

	public HttpSession getHttpSession()
	{
		HttpServletRequest request = getRequest();
		// false stops a read from creating a missing session.
		return request == null ? null : request.getSession(false);
	}

	public User getCurrentUser()
	{
		RequestEntry entry = holder.get();
		// The result is cached in the entry per request, so a guest result also sticks until
		// reset.
		if (entry.user != null)
		{
			return entry.user;
		}

		Long userId = (Long) getAttribute("currentUser", entry);
		// Example: the session holds user id 7 but its tenant differs from storage.getCurrent(),
		// so id 7 is not loaded and the guest user is returned.
		User user = (userId == null) ?
					User.getExternalGuestUser() :
					(
						hasValidTenants() ?
						(User) database.getSession().get(User.class, userId) :
						User.getExternalGuestUser()
					);

		entry.user = user;
		return user;
	}

	public String getCurrentUserPrincipalName()
	{
		return (String) getAttribute("currentUserPrincipalName");
	}

	/**
	 * Returns null when there is no entry, no request or no session, so callers need no checks of
	 * their own.
	 */
	private Object getAttribute(String name, RequestEntry entry)
	{
		if (entry == null) return null;
		HttpServletRequest req = entry.request;
		if (req == null) return null;
		HttpSession session = req.getSession(false);
		if (session == null) return null;
		return session.getAttribute(name);
	}

	public Object getAttribute(String name)
	{
		return getAttribute(name, holder.get());
	}

	public boolean isContentAdmin() {
		boolean rv = false;
		HttpSession session = getRequest().getSession(false);
		if (session != null) {
			rv = BooleanUtils.isTrue((Boolean) session.getAttribute("isContentAdmin"));
		}
		return rv;
	}

	/**
	 * Builds for example "publicId/userName [content manager mode]", with no tenant prefix when
	 * Tenant.isNull holds for the session tenant.
	 */
	public String userInfoString()
	{
		StringBuilder rv = new StringBuilder();
		Tenant tenant = getTenantOfCurrentUser();
		if(!Tenant.isNull(tenant)){
			rv.append(tenant.getPublicId())
				.append("/");
		}
		rv.append(getCurrentUser().getUserName());
		if (isContentAdmin()) {
			rv.append(" [content manager mode]");
		}
		return  rv.toString();
	}

	public String clientInfoString()
	{
		return HttpUtils.clientInfoString(getRequest());
	}

	public Authorization getCurrentAuthorization() {
		HttpSession session = getHttpSession();
		if (session == null) {
			return null;
		}
		return Authorization.fromSession(session);
	}

	/**
	 * Per-thread state; user starts null and is filled in lazily by getCurrentUser.
	 */
	private static final class RequestEntry
	{
		HttpServletRequest request;
		HttpServletResponse response;
		User user;

		public RequestEntry(HttpServletRequest request, HttpServletResponse response)
		{
			this.request = request;
			this.response = response;
		}
	}

	/**
	 * Logs a login: admin logins go to the config log, all others to the activity log.
	 */
	@Subscribe
	public void logUserAccessOnLogin(LoginEvent event) {
		Logger logger = ApplicationType.ADMIN.equals(event.getType())
				? LogService.configLogger()
				: LogService.activityLogger();

		logger.info(
				event.getIdentity().getAccessLogMessage(event.getType(), clientInfoString())
		);
	}

	public Tenant getTenantOfCurrentUser() {
		return (Tenant) getAttribute("currentTenant");
	}

	public boolean hasValidTenants(){
		Tenant currentTenat = getTenantOfCurrentUser();
		Tenant requestTenat = storage.getCurrent();

		// A session without a tenant never matches, so such requests count as invalid.
		if(currentTenat != null && currentTenat.equals(requestTenat)) return true;
		return false;
	}

	public Long getCurrentUserID(){
		return (Long)getAttribute("currentUser");
	}

	public ClientType guesClient() {
		return HttpUtils.guessClient(getRequest());
	}
}
