/*
 * Service contract for resolving a tenant from a login name or from a URL id.
 */
package com.dorrinia.workspace.multitenancy;

import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.WorkspaceServerException;

public interface TenantSelector extends Service {

	public Tenant selectByUsername(String username) throws WorkspaceServerException;

	public Tenant selectByUrlId(String urlId) throws WorkspaceServerException;
}
