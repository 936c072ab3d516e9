/*
 * Represents a desktop client version as major, minor, revision and build numbers plus a release
 * state and state version. Ordering, equality and hashing use only the four numbers, so versions
 * that differ only in state compare and test equal. The string constructor parses state data from
 * dotted text, and toString renders all six fields in fixed-width form.
 */
package com.dorrinia.workspace.toolsUpdate;

/**
 * Desktop client version
 */
public class ClientVersion implements Comparable<ClientVersion> {

	private int majorVersion;
	private int minorVersion;
	private int revisionNumber;

	/**
	 * Defaults to T, with state version and build 0, unless a constructor or a parsed string sets
	 * them.
	 */
	private String state = "T";
	private int stateVersion;
	private int buildNumber;

	public ClientVersion(int majorVersion, int minorVersion, int revisionNumber) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.revisionNumber = revisionNumber;
	}

	public ClientVersion(int majorVersion, int minorVersion, int revisionNumber, int buildNumber) {
		this(majorVersion, minorVersion, revisionNumber);
		this.buildNumber = buildNumber;
	}

	public ClientVersion(int majorVersion, int minorVersion, int revisionNumber, String state, int stateVersion, int buildNumber) {
		this(majorVersion, minorVersion, revisionNumber, buildNumber);
		this.state = state;
		this.stateVersion = stateVersion;
	}

	public ClientVersion(int majorVersion, int minorVersion, int revisionNumber, String stateAndBuildNumber){
		this(majorVersion, minorVersion, revisionNumber);
		processStateString(stateAndBuildNumber);
	}

	/**
	 * Accepts only exactly three dot-separated parts, e.g. "B.2.1234" gives state B, state version
	 * 2, build 1234; null or another part count keeps the defaults. A bad number stops parsing
	 * silently and leaves the fields set so far, so "B.2.x" keeps state B and version 2 with build
	 * 0.
	 */
	private void processStateString(String state) {
		if (state != null) {
			String[] split = state.split("\\.");
			if (split.length == 3) {
				this.state = split[0];
				try {
					stateVersion = Integer.parseInt(split[1]);
					buildNumber = Integer.parseInt(split[2]);
				} catch (NumberFormatException ex) {}
			}
		}
	}

	@Override
	public int compareTo(ClientVersion cv) {
		// Compares field by field and the first difference decides, so 1.2.3 build 10 is below
		// 1.2.4 build 0.
		if (majorVersion < cv.majorVersion) {
			return -1;
		} else if (majorVersion > cv.majorVersion) {
			return 1;
		} else if (minorVersion < cv.minorVersion) {
			return -1;
		} else if (minorVersion > cv.minorVersion) {
			return 1;
		} else if (revisionNumber < cv.revisionNumber) {
			return -1;
		} else if (revisionNumber > cv.revisionNumber) {
			return 1;
		} else if (buildNumber < cv.buildNumber) {
			return -1;
		} else if (buildNumber > cv.buildNumber) {
			return 1;
		}
		return 0;
	}

	@Override
	public int hashCode() {
		int hash = 7;
		hash = 61 * hash + this.majorVersion;
		hash = 61 * hash + this.minorVersion;
		hash = 61 * hash + this.revisionNumber;
		hash = 61 * hash + this.buildNumber;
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
		final ClientVersion other = (ClientVersion) obj;
		if (this.majorVersion != other.majorVersion) {
			return false;
		}
		if (this.minorVersion != other.minorVersion) {
			return false;
		}
		if (this.revisionNumber != other.revisionNumber) {
			return false;
		}
		if (this.buildNumber != other.buildNumber) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Zero-pads the numbers, e.g. 1, 2, 3, T, 0, 45 gives KWS.CLIENT:001.002.00003.T.000.0045.
		return String.format("KWS.CLIENT:%03d.%03d.%05d.%s.%03d.%04d", majorVersion, minorVersion, revisionNumber, state, stateVersion, buildNumber);
	}
}
