package com.dorrinia.workspace.logs;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Appender;
import org.apache.log4j.rolling.TriggeringPolicy;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.OptionHandler;

/**
 * Custom triggering policy combining a time check and a log file size check.
 * Returns true when log roll-over is needed.
 */
public final class TimeAndSizeBasedTriggeringPolicy implements TriggeringPolicy, OptionHandler {
	/**
	 * Maximum file size, in bytes.
	 */
	private long maxFileSize;
	
	/**
	 * Date pattern in the SimpleDateFormat syntax.
	 */
	private String timePattern;
	
	/**
	 * Last known date in the specific date format
	 */
	private String previousDateTime;
	
	/**
	 * Next time to check
	 */
	private long nextCheck = 0;


	public TimeAndSizeBasedTriggeringPolicy(long maxFileSize, String timePattern) {
		setMaxFileSize(maxFileSize);
		setTimePattern(timePattern);
	}


	/**
	 * Without a time pattern the policy rolls on size alone, and only if setMaxFileSize gives a
	 * positive value.
	 */
	public TimeAndSizeBasedTriggeringPolicy()
	{
	}


	/**
	 * Get the time pattern used for the time based rolling.
	 */
	public String getTimePattern()
	{
		return timePattern;
	}


	/**
	 * Change time pattern for the time based rolling.
	 * It will change next time rolling will take place.
	 * @param timePattern time format
	 */
	public void setTimePattern(String timePattern)
	{
		this.timePattern = timePattern;
		if (timePattern != null)
		{
			long n = System.currentTimeMillis();
			// Rounds up to the next whole second, e.g. n = 12345 ms gives nextCheck = 13000, so
			// the period check runs at most once per second.
			nextCheck = (n/1000L + 1L) * 1000L;
			// Records the current period so the first event in the same period does not trigger a
			// roll-over.
			previousDateTime = new SimpleDateFormat(timePattern).format(new Date(n));
		}
	}


	/**
	 * The size check wins over the time check and returns before the time state is touched; a
	 * non-positive maxFileSize turns it off.
	 */
	@Override
	public boolean isTriggeringEvent(Appender appender,
			LoggingEvent event, String file, long fileLength)
	{
		boolean result = false;

		// size check
		if (maxFileSize > 0 && fileLength >= maxFileSize)
			return true;

		// time based check - check only once per second
		if (timePattern != null)
		{
			long n = System.currentTimeMillis();
			if (n >= nextCheck)
			{
				// A new formatter per check is used because SimpleDateFormat is not thread-safe;
				// the check only runs once per second, so the cost stays low.
				String currentDateTime = new SimpleDateFormat(timePattern).format(new Date(n));
				if (!currentDateTime.equals(previousDateTime))
				{
					// new period.. rollover date time is always the latest check time
					result = true;
					// Updated only on a change, so each new period triggers exactly once.
					previousDateTime = currentDateTime;
				}

				// re-compute next check time every second to save CPU resources
				nextCheck = (n/1000L + 1L) * 1000L;
			}
		}

		return result;
	}

	/**
	 * Get the maximum size that the output file is allowed to reach
	 * before being rolled over to backup files.
	 */
	public long getMaxFileSize()
	{
		return maxFileSize;
	}


	/**
	 * Set the maximum size that the output file is allowed to reach
	 * before being rolled over to backup files.
	 */
	public void setMaxFileSize(long l) {
		maxFileSize = l;
	}


	@Override
	public void activateOptions()
	{}
}
