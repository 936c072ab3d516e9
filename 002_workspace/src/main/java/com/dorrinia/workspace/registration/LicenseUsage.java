/*
 * One row of a license usage report, holding account counts and occupied storage stamped with the
 * time and zone offset of construction, which toCSV renders as a comma-separated line.
 */
package com.dorrinia.workspace.registration;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LicenseUsage implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final long MEGA_BYTE = 1024 * 1024;

	private static final String PRODUCT = "Product";

	private static final SimpleDateFormat sdf = new SimpleDateFormat("Z");

	private Date reportDate = new Date();

	/**
	 * The "Z" pattern formats the offset at construction time, for example "+0100".
	 */
	private String reportTimeZone = sdf.format(reportDate);

	private String extension;

	private String domain; // todo into product settings

	long usedAccounts;

	long licensedAccounts;

	long occupiedSpace; // in bytes, reported rounded up to megabytes

	public LicenseUsage(long usedAccounts, long licensedAccounts, long occupiedSpace) {
		this(PRODUCT, usedAccounts, licensedAccounts, occupiedSpace);
	}

	public LicenseUsage(String extension, long usedAccounts, long licensedAccounts, long occupiedSpace) {
		this.extension = extension;
		domain = "*";
		this.usedAccounts = usedAccounts;
		this.licensedAccounts = licensedAccounts;
		this.occupiedSpace = occupiedSpace;
	}

	public void toCSV(StringBuilder sb) {
		long time = reportDate.getTime();

		// Columns are epoch seconds, zone offset, extension, domain ("*"), used accounts, a fixed
		// 0, licensed accounts, and megabytes rounded up. For example, 1,572,864 bytes gives
		// (1572864 + 1048575) / 1048576 = 2, and 0 bytes gives 0.
		sb.append(time / 1000).append(",").append(reportTimeZone).append(",").append(extension)
			.append(",").append(domain).append(",").append(usedAccounts)
			.append(",0,").append(licensedAccounts).append(",").append((occupiedSpace + MEGA_BYTE - 1) / MEGA_BYTE);
	}
}
