package com.dorrinia.workspace.licensing;

import com.dorrinia.workspace.DateHelper;

import java.util.Calendar;
import java.util.Date;

/**
 * Immutable object class for passing information about license, trial, subscription etc expiration.
 */
public final class ExpirationInfo {

	/**
	 * Constant for unlimited validity.
	 */
	public static final ExpirationInfo UNLIMITED = new ExpirationInfo(true, null, false, 0);

	private final boolean unlimited;
	private final Date expirationDate;
	private final boolean expired;
	private final int remainingDays;

	/**
	 * full constructor.
	 */
	private ExpirationInfo(boolean unlimited, Date expirationDate, boolean expired, int remainingDays) {
		this.unlimited = unlimited;
		this.expirationDate = expirationDate;
		this.expired = expired;
		this.remainingDays = remainingDays;
	}

	/**
	 * Returns true when expiration does not have a limitation.
	 */
	public boolean isUnlimited() {
		return unlimited;
	}

	/**
	 * Returns null for unlimited, otherwise the date cut to full days (UTC midnight).
	 */
	public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Returns true when the expiration date has already passed.
	 */
	public boolean isExpired() {
		return expired;
	}

	/**
	 * See {@link #isExpired()}. Returns 0 for expired or unlimited.
	 */
	public int getRemainingDays() {
		return remainingDays;
	}

	/**
	 * Creates ExpirationInfo from date.
	 * @param date - see {@link #getExpirationDate()}
	 */
	public static ExpirationInfo fromDate(Date date) {
		// Whole UTC days since the epoch; the time of day is dropped.
		long dateDays = date.getTime() / 86400000L;
		Calendar now = Calendar.getInstance();
		long nowDays = DateHelper.getUtcCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH)) // midnight today UTC
				.getTimeInMillis() / 86400000L;
		// Remaining days include the expiration day itself. Expiring on day 100, today day 98
		// gives 3 and today day 100 gives 1, not yet expired. From day 101 it is expired with 0.
		return new ExpirationInfo(false, new Date(dateDays * 86400000L), nowDays > dateDays, (int) Math.max(dateDays - nowDays + 1, 0));
	}

	public long getExpirationTimestamp() {
		// Unlimited has no date and yields 0.
		return expirationDate != null ? expirationDate.getTime() : 0;
	}
	
	/**
	 * Returns the timestamp of the local midnight corresponding to the expirationDate
	 */
	public long getExpirationLocalMidnightTimestamp() {
		// Unlimited yields 0. Example: at UTC+2 the offset is 7,200,000 ms, so the result is two
		// hours before the UTC midnight after the expiration date. That is the local midnight
		// ending that day.
		if (expirationDate == null) {
			return 0;
		}
		
		// expirationDate is forced to UTC, translate it to local day
		long expirationMidnightTimeStamp = expirationDate.getTime() + 86400000L; // +1 day, so expiration occurs at cut off time of the expiration date
		// correct by local time zone
		return expirationMidnightTimeStamp - DateHelper.defaultTimeZone.getOffset(expirationMidnightTimeStamp);
	}

	@Override
	public String toString() {
		if (unlimited) {
			return "unlimited";
		}
		// Only fromDate creates limited instances, and it always sets the date.
		return expired ? expirationDate.toString() + " (expired)" : expirationDate.toString();
	}
}
