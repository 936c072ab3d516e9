/*
 * Identifies a preview job by tenant, file and optional render parameters, and serves as the key
 * in PreviewService's task maps. Two ids are equal only when all three fields match, with null
 * counted as equal to null.
 */
package com.dorrinia.workspace.previews;

import com.google.inject.assistedinject.Assisted;
import com.dorrinia.workspace.multitenancy.TenantStorage;
import com.dorrinia.workspace.utils.Nullable;

import javax.inject.Inject;

public class TaskId {
	private final String tenantId;
	private final Long fileId;
	private final PreviewParameters params;

	@Inject
	public TaskId(TenantStorage storage, @Assisted Long fileId, @Assisted @Nullable PreviewParameters params) {
		// The tenant is read from the current context at construction. An id must therefore be
		// built on a thread where a tenant is set, and the same file under two tenants gives two
		// different keys.
		this.tenantId = storage.getCurrent().getFileStoreId();
		this.fileId = fileId;
		this.params = params;
	}

	public PreviewParameters getParams() {
		return params;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 97 * hash + (this.tenantId != null ? this.tenantId.hashCode() : 0);
		hash = 97 * hash + (this.fileId != null ? this.fileId.hashCode() : 0);
		hash = 97 * hash + (this.params != null ? this.params.hashCode() : 0);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TaskId other = (TaskId) obj;
		if ((this.tenantId == null) ? (other.tenantId != null) : !this.tenantId.equals(other.tenantId)) {
			return false;
		}
		// The reference check handles identical or both-null values before equals is called.
		if (this.fileId != other.fileId && (this.fileId == null || !this.fileId.equals(other.fileId))) {
			return false;
		}
		if (this.params != other.params && (this.params == null || !this.params.equals(other.params))) {
			return false;
		}
		return true;
	}
}
