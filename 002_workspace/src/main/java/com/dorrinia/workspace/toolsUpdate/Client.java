/*
 * Holds one desktop client version together with the upgrade level tied to it. Ordering, equality
 * and hashing all go by the version alone, so the compatibility never affects sorting or set
 * membership.
 */
package com.dorrinia.workspace.toolsUpdate;

/**
 * Desktop client bean
 */
public class Client implements Comparable<Client>{

	public enum Compatibility {
		silent,
		optional,
		force;
	}

	private final ClientVersion clientVersion;

	private final Compatibility compatibility;

	/**
	 * Leaves compatibility null, for cases where only the version matters, such as a lookup key.
	 */
	public Client(ClientVersion clientVersion) {
		this.clientVersion = clientVersion;
		compatibility = null;
	}

	public Client(ClientVersion clientVersion, Compatibility compatibility) {
		this.clientVersion = clientVersion;
		this.compatibility = compatibility;
	}
	
	public ClientVersion getVersion() {
		return clientVersion;
	}

	public Compatibility getCompatibility() {
		return compatibility;
	}

	@Override
	public int compareTo(Client o) {
		// Delegates to ClientVersion ordering, which ignores state fields; a null version here
		// throws NullPointerException.
		return clientVersion.compareTo(o.clientVersion);
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 11 * hash + (this.clientVersion != null ? this.clientVersion.hashCode() : 0);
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
		final Client other = (Client) obj;
		if (this.clientVersion != other.clientVersion && (this.clientVersion == null || !this.clientVersion.equals(other.clientVersion))) {
			return false;
		}
		return true;
	}
}
