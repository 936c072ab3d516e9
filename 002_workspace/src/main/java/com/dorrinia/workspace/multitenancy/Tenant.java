/*
 * Identifies a tenant by its public id, which also serves as its URL name, plus a Db pair of
 * server id and schema id. The schema id doubles as the file store id and the search id. Tenants
 * are serializable value objects compared by all three ids. NULL_TENANT is the shared sentinel for
 * no tenant, and isNull treats Java null the same way.
 */
package com.dorrinia.workspace.multitenancy;

import com.google.common.base.Objects;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class Tenant implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Being an anonymous subclass, it never equals a plain Tenant built from three nulls, because
	 * equals compares classes; code tests for it by identity or through isNull.
	 */
	public static final Tenant NULL_TENANT = new Tenant(null, null, null) {
		@Override
		public String toString() {
			return "null";
		}
	};

	private String publicId;
	private Db db;

	public static boolean isNull(Tenant tenant) {
		return tenant == null || tenant == NULL_TENANT;
	}

	public static class Db implements Serializable {

		private static final long serialVersionUID = 1L;
		private String serverId;
		private String schemaId;

		public Db(String serverId, String schemaId) {
			this.serverId = serverId;
			this.schemaId = schemaId;
		}

		/**
		 * Parses the serverId:schemaId form written by toHibernateIdentifier, so s1:t7 gives
		 * server s1 and schema t7. StringUtils.split drops empty tokens, so the string must hold
		 * two non-empty parts.
		 */
		public Db(String hibernateIdentifier) {
			String[] parts = StringUtils.split(hibernateIdentifier, ':');
			this.serverId = parts[0];
			this.schemaId = parts[1];
		}

		public String toHibernateIdentifier() {
			return serverId + ':' + schemaId;
		}

		public String getServerId() {
			return serverId;
		}

		public String getSchemaId() {
			return schemaId;
		}

		@Override
		public int hashCode() {
			int hash = 5;
			hash = 97 * hash + (this.serverId != null ? this.serverId.hashCode() : 0);
			hash = 97 * hash + (this.schemaId != null ? this.schemaId.hashCode() : 0);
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
			final Db other = (Db) obj;
			if ((this.serverId == null) ? (other.serverId != null) : !this.serverId.equals(other.serverId)) {
				return false;
			}
			if ((this.schemaId == null) ? (other.schemaId != null) : !this.schemaId.equals(other.schemaId)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return Objects.toStringHelper(this).addValue(serverId).addValue(schemaId).toString();
		}
	}

	public Tenant(String publicId, String serverId, String schemaId) {
		this.publicId = publicId;
		this.db = new Db(serverId, schemaId);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 59 * hash + (this.publicId != null ? this.publicId.hashCode() : 0);
		hash = 59 * hash + (this.db != null ? this.db.hashCode() : 0);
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
		final Tenant other = (Tenant) obj;
		if ((this.publicId == null) ? (other.publicId != null) : !this.publicId.equals(other.publicId)) {
			return false;
		}
		// Checks reference equality first, so two null Db values count as equal; otherwise it
		// compares by value.
		if (!(this.db == other.db || (this.db != null && this.db.equals(other.db)))) {
			return false;
		}
		return true;
	}

	public String getPublicId() {
		return publicId;
	}

	public Db getDb() {
		return db;
	}

	public String getFileStoreId() {
		return db.getSchemaId();
	}

	public String getSearchId() {
		return db.getSchemaId();
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this).addValue(publicId).addValue(db).toString();
	}

	public String getURLName() {
		return publicId;
	}
}
