package com.dorrinia.workspace.licensing;

import com.dorrinia.workspace.DateHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.DecoderException;

/**
 * Reader of the license file. 
 * This object is single purpose and should not be used repeatedly (thus is not synchronized).
 */
public class LicenseReader {

	/**
	 * Input file.
	 */
	private File file;

	/**
	 * Input file buffer.
	 */
	private BufferedReader reader;

	/**
	 * One line buffer.
	 */
	private String buffer;

	/**
	 * Constructor.
	 *
	 * @param file license file
	 */
	public LicenseReader(File file) {
		this.file = file;
	}

	/**
	 * Reads the given license file.
	 */
	public License read() throws LicenseParseException {
		// Blocks are read in order until end of file or the first Kiss3 block. When only Kiss2
		// blocks exist, the last one wins. An empty file returns null.
		License lastLicense = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
			buffer = null;
			while (true) {
				License license = parseLicense();
				if (license == null) {
					break;
				}
				lastLicense = license;
				if (license instanceof Kiss3License) {
					break;
				}
			}
			return lastLicense;
		} catch (LicenseParseException ex) {
			// Parse errors pass through unchanged. Every other exception, including runtime ones,
			// is wrapped below.
			throw ex;
		} catch (Exception ex) {
			throw new LicenseParseException("Error while reading license file.", ex);
		} finally {
			// A failure on close throws from finally and replaces any result or exception from the
			// body.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception ex) {
				throw new LicenseParseException("Problem while closing license file.", ex);
			}
		}
	}

	/**
	 * Reads the next line into buffer.
	 */
	private void load() throws IOException {
		// buffer holds one line of lookahead; null means it was consumed and the next call reads a
		// new line. Empty lines are skipped, so they never reach the digest.
		if (buffer == null) {
			buffer = reader.readLine();
			while (buffer != null && buffer.isEmpty()) {
				buffer = reader.readLine();
			}
		}
	}

	/**
	 * Parses the license file.
	 * There can be concatenated kiss2 and kiss3 licenses.
	 * Returns null it there is no more records in the stream.
	 */
	private License parseLicense() throws IOException, LicenseParseException, GeneralSecurityException, DecoderException {
		load();
		if (buffer == null) {
			return null;
		}
		// Block markers are matched case-insensitively and must fill the whole line.
		if ("--LICENSE--".equalsIgnoreCase(buffer)) {
			buffer = null;
			return parseKiss2License();
		}
		if ("--PRODUCT-LICENSE--".equalsIgnoreCase(buffer)) {
			buffer = null;
			return parseKiss3License();
		}
		throw new LicenseParseException("License block starts with illeagal sequence \"" + buffer + "\"");
	}

	/**
	 * Reads the license file. The first line was already verified.
	 */
	private License parseKiss2License() throws IOException, LicenseParseException, GeneralSecurityException, DecoderException {
		// A fresh digest per block, so each signature covers only its own property lines.
		digest = MessageDigest.getInstance("MD5");
		digest.reset();
		List<Property> list = parseProperties();
		// Features are extracted before building Properties, because parseFeatures removes feature
		// lines from the list. Otherwise feature keys such as Users would overwrite the top-level
		// ones.
		List<Feature> features = parseFeatures(list);
		Properties props = createProperties(list);
		String signature = parseSignature("--END--");
		boolean validity = LicenseSignatureChecker.checkSignature(digest, signature);
		return new Kiss2License(validity, props, features);
	}

	private License parseKiss3License() throws IOException, LicenseParseException, GeneralSecurityException, DecoderException {
		digest = MessageDigest.getInstance("MD5");
		digest.reset();
		List<Property> list = parseProperties();
		List<Feature> features = parseFeatures(list);
		Properties properties = createProperties(list);
		String signature = parseSignature("--PRODUCT-END--");
		boolean validity = LicenseSignatureChecker.checkSignature(digest, signature);
		return new Kiss3License(validity, properties, features);
	}

	private Properties createProperties(List<Property> props) {
		Properties p = new Properties();
		for (Property prop : props) {
			p.put(prop.getKey(), prop.getValue());
		}
		return p;
	}

	/**
	 * Parses the properties from the file and feeds each line into the digest for signature verification.
	 */
	private List<Property> parseProperties() throws IOException, LicenseParseException {
		load();
		List<Property> properties = new ArrayList<Property>();
		// Any line containing ':' is a property, and the first line without one ends the block.
		// Each raw line's UTF-8 bytes plus a zero byte go into the digest in file order, before
		// trimming.
		while (buffer.contains(":")) {
			digest.update(buffer.getBytes("utf-8"));
			digest.update((byte) 0);
			// The buffer should contain a single property - simple split should be enough
			String[] split = buffer.split(":");
			// Exactly one colon is allowed. "a:b:c" gives three parts, and "Key:" gives one
			// because split drops trailing empty strings; both are rejected.
			if (split.length != 2) {
				throw new LicenseParseException("Invalid line with property " + buffer);
			}
			properties.add(new Property(split[0].trim(), split[1].trim()));
			buffer = null;
			load();
		}
		return properties;
	}

	/**
	 * Parses the signature
	 */
	private String parseSignature(String stopToken) throws IOException, LicenseParseException {
		load();
		// The property block must be followed directly by the signature marker.
		if (!"--SIGNATURE--".equalsIgnoreCase(buffer)) {
			throw new LicenseParseException("Invalid start of signature block: " + buffer);
		}
		buffer = null;

		StringBuilder sb = new StringBuilder(262);
		load();
		// Signature lines are joined without separators until the stop token. Reaching end of file
		// first is an error.
		while (! stopToken.equalsIgnoreCase(buffer)) {
			// end of file before the stop token
			if (buffer == null) {
				throw new LicenseParseException("Unexpected end of signature block");
			}
			sb.append(buffer);
			buffer = null;
			load();
		}
		buffer = null;
		return sb.toString();
	}

	/**
	 * Parses all features
	 * When the key is Feature-Begin, parses the feature.
	 */
	private List<Feature> parseFeatures(List<Property> props) throws LicenseParseException {
		// Feature-Begin and every line through Feature-End are removed from props. Keys inside a
		// feature that parseFeature does not recognise stay in props.
		Iterator<Property> iterator = props.iterator();
		List<Feature> features = new ArrayList<Feature>();
		Feature feature = null;
		while (iterator.hasNext()) {
			Property prop = iterator.next();
			String tag = prop.getKey();
			if ("Feature-Begin".equalsIgnoreCase(tag)) {
				feature = new Feature();
				features.add(feature);
				feature.setName(prop.getValue());
				iterator.remove();
				parseFeature(iterator, feature);
			}
		}
		return features;
	}

	/**
	 * Parses the date timestamp.
	 * @param value supposed to match date format in DateHelper, or a special "NEVER" value
	 */
	public static Date parseTimestamp(String value) {
		// Null, "NEVER" and unparsable values all yield the epoch date, which parseExpirationInfo
		// treats as unlimited.
		if (value != null && ! value.equalsIgnoreCase("NEVER")) {
			try {
				// The formatter is shared, so parsing is serialized on it.
				synchronized (DateHelper.ymdDateFormat) {
					return DateHelper.ymdDateFormat.parse(value);
				}
			} catch (ParseException ignored)  {}
		}
		return new Date(0L);
	}

	/** 
	 * @return ExpirationInfo.UNLIMITED for a missing, "NEVER" or unparsable value, otherwise the info for the parsed date
	 */
	public static ExpirationInfo parseExpirationInfo(String value) {
		Date timestamp = parseTimestamp(value);
		return timestamp.getTime() == 0 ? ExpirationInfo.UNLIMITED : ExpirationInfo.fromDate(timestamp);
	}
	
	/**
	 * Parses the user count.
	 * @param value - Can be null
	 * @return Zero for null or "UNLIMITED".
	 */
	public static int parseUserCount(String value) {
		int rv = 0;
		if (value != null && ! value.equalsIgnoreCase("UNLIMITED")) {
			// A non-numeric value throws NumberFormatException.
			rv = Integer.parseInt(value);
		}
		return rv;
	}

	/**
	 * Parses the feature content.
	 * Feature begin is consumed by the caller.
	 */
	private void parseFeature(Iterator<Property> iterator, Feature feature) {
		// A feature without Feature-End consumes the rest of the list.
		while (iterator.hasNext()) {
			Property prop = iterator.next();
			String tag = prop.getKey();
			if ("License-Expires".equalsIgnoreCase(tag)) {
				feature.setLicenseExpires(prop.getValue());
				iterator.remove();
			} else if ("Subscription-Expires".equalsIgnoreCase(tag)) {
				feature.setSubscriptionExpires(prop.getValue());
				iterator.remove();
			} else if ("Users".equalsIgnoreCase(tag)) {
				feature.setUsers(parseUserCount(prop.getValue()));
				iterator.remove();
			} else if ("ID".equalsIgnoreCase(tag)) {
				feature.setId(prop.getValue());
				iterator.remove();
			} else if ("Feature-End".equalsIgnoreCase(tag)) {
				iterator.remove();
				break;
			}
		}
	}

	/**
	 * MD5 message digest.
	 */
	private MessageDigest digest;

}
