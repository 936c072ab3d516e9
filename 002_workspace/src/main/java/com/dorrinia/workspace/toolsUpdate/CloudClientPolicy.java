package com.dorrinia.workspace.toolsUpdate;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Cloud policy of desktop client versions, with download URL,
 * and versions compatibility.
 */
public class CloudClientPolicy {

	/**
	 * Sorted by version; entries with equal versions collapse to the first one added.
	 */
	private TreeSet<Client> clients = new TreeSet<>();

	private final String downloadURL;

	public CloudClientPolicy(String configuration) throws IOException {
		Properties properties = new Properties();
		properties.load(new StringReader(configuration));
		// Throws NullPointerException if the configuration has no download.url entry.
		downloadURL = properties.remove("download.url").toString();
		// Every remaining key must be a version and every value a compatibility name.
		for (Map.Entry e: properties.entrySet()) {
			clients.add(parseClient(e.getKey().toString(), e.getValue().toString()));
		}
	}

	/**
	 * Key "2.1.0.1565" with value "Force" gives version 2.1.0 build 1565 with compatibility force.
	 */
	private Client parseClient(String definition, String compatibility) throws IOException {
		String[] tokens = definition.split("[.]");
		Client.Compatibility c;
		try {
			c = Client.Compatibility.valueOf(compatibility.toLowerCase());
		} catch (IllegalArgumentException ex) {
			throw new IOException(ex);
		}
		// Extra tokens beyond four are ignored, so "1.2.3.4.5" parses as 1.2.3 build 4.
		int versionDescriptorLenght = tokens.length > 4 ? 4: tokens.length;
		int major = 0, minor = 0, revision = 0, buildNumber = 0;
		try {
			// Cases fall through on purpose, so each length fills its own field and all lower
			// ones.
			switch(versionDescriptorLenght) {
				case 4:
					buildNumber = Integer.parseInt(tokens[3]);
				case 3:
					revision = Integer.parseInt(tokens[2]);
				case 2:
					minor = Integer.parseInt(tokens[1]);
				case 1:
					major = Integer.parseInt(tokens[0]);
				break;
				default:
					throw new IOException("Allowed from 1 to 3, but obtained " + versionDescriptorLenght);
			}
		} catch (NumberFormatException ex) {
			throw new IOException(ex);
		}
		return new Client(new ClientVersion(major, minor, revision, buildNumber), c);
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	/**
	 * 
	 * @return Current (newest) desktop client version
	 */
	public Client getCurrent() {
		// Throws NoSuchElementException when the policy lists no versions.
		return clients.last();
	}

	/**
	 * Checks if the client is compatible, eventually return level of opt-out.
	 * @param client
	 * @return force upgrade, optional upgrade, or silent (no request for upgrade).
	 */
	public Client.Compatibility checkCompaibility(Client client) {
		// Uses the entry with the smallest version at or above the client's; a client newer than
		// every entry gets silent.
		Client ceiling = clients.ceiling(client);
		return ceiling == null ? Client.Compatibility.silent: ceiling.getCompatibility();
	}
}
