package com.dorrinia.workspace.directory;

import java.text.ParseException;
import java.util.Calendar;

/**
 * LDAP generalized time (RFC 4517), e.g. "20240131235959.5Z", as read and written in directory
 * attributes such as modifyTimeStamp.
 */
public class GeneralizedTime extends org.apache.directory.api.util.GeneralizedTime {

	/**
	 * Holds the calendar's instant, for writing as generalized time.
	 */
	public GeneralizedTime(Calendar calendar) {
		super(calendar);
	}

	/**
	 * Text not in generalized time form throws ParseException.
	 */
	public GeneralizedTime(String generalizedTime) throws ParseException {
		super(generalizedTime);
	}
}
