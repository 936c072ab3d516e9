/*
 * Converts dates between the forms the workspace uses: a compact UTC form ending in a literal Z
 * for storage, ISO 8601 with a numeric offset for display, plain year-month-day, and JSON date or
 * time-span objects. Display formatting takes its zone from the current request's user, then the
 * session's detected zone, then the server default, so those calls need a request context. Client
 * values come in through convertJsonDateFromClient, which rewrites them to the compact UTC form,
 * and go out through convertJsonDateForClient, which turns that form back into offset form.
 * determineTimeZone matches browser-reported offsets against a fixed candidate list, and the
 * remaining helpers do date arithmetic and build UTC calendars.
 */
package com.dorrinia.workspace;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DateHelper {
    public static final Locale defaultLocale = Locale.ENGLISH;
        
    /**
     * Read once when the class loads, so later changes to the JVM default zone are not seen here;
     * determineTimeZone calls TimeZone.getDefault() again instead of using this field.
     */
    public static final TimeZone defaultTimeZone = TimeZone.getDefault();
    public static final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * Shared instance with the pattern day, abbreviated English month name and four-digit year;
     * the static block below sets it to UTC, so a date prints as its UTC calendar day whatever the
     * server zone is.
     */
    public static final DateFormat ymdDateFormat = new SimpleDateFormat("dd MMM yyyy", defaultLocale); 
    static {
        ymdDateFormat.setTimeZone(utcTimeZone);
    }
    public static final long MILLIS_PER_HOUR = 3600000; 
    public static final long MILLIS_PER_DAY = 86400000;
    /**
     * Z in this pattern writes and expects a numeric RFC 822 offset such as +0100; this is the
     * form sent to clients for display.
     */
    public static final String ISO8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Same layout with no offset, so the zone used to read such text must be set on the formatter,
     * as convertJsonDateFromClient does.
     */
    public static final String ISO8601_FORMAT_STRING_NO_ZONE = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Candidate zones for determineTimeZone. Both of its list searches stop at the first entry
     * that fits, so when two zones have the same offsets the earlier one wins, and reordering the
     * list can change the result.
     */
    public static final String[] TIME_ZONE_ID_CUSTOM_LIST = new String[] {
        "Etc/GMT+12",
        "Pacific/Apia",
        "Pacific/Honolulu",
        "Pacific/Tahiti",
        "Pacific/Marquesas",
        "America/Anchorage",
        "Pacific/Gambier",
        "America/Los_Angeles",
        "America/Phoenix",
        "America/Chihuahua",
        "America/Denver",
        "America/Managua",
        "America/Chicago",
        "Pacific/Easter",
        "America/Mexico_City",
        "America/Regina",
        "America/Bogota",
        "America/New_York",
        "America/Indiana/Indianapolis",
        "America/Caracas",
        "Antarctica/Palmer",
        "America/Halifax",
        "America/Thule",
        "America/Santiago",
        "America/St_Johns",
        "America/Sao_Paulo",
        "America/Argentina/Buenos_Aires",
        "America/Godthab",
        "America/Montevideo",
        "America/Noronha",
        "Atlantic/Cape_Verde",
        "Atlantic/Azores",
        "America/Scoresbysund",
        "Etc/GMT",
        "Etc/UTC",
        "Africa/Casablanca",
        "Europe/London",
        "America/Danmarkshavn",
        "Europe/Paris",
        "Africa/Lagos",
        "Europe/Bucharest",
        "Africa/Cairo",
        "Africa/Johannesburg",
        "Asia/Jerusalem",
        "Antarctica/Syowa",
        "Africa/Nairobi",
        "Asia/Baghdad",
        "Asia/Riyadh",
        "Asia/Tehran",
        "Asia/Muscat",
        "Asia/Yerevan",
        "Europe/Moscow",
        "Asia/Kabul",
        "Antarctica/Mawson",
        "Asia/Karachi",
        "Asia/Calcutta",
        "Asia/Katmandu",
        "Asia/Dhaka",
        "Asia/Yekaterinburg",
        "Asia/Rangoon",
        "Asia/Novosibirsk",
        "Antarctica/Davis",
        "Asia/Bangkok",
        "Antarctica/Casey",
        "Asia/Singapore",
        "Asia/Krasnoyarsk",
        "Australia/Perth",
        "Asia/Irkutsk",
        "Asia/Tokyo",
        "Australia/Adelaide",
        "Australia/Darwin",
        "Antarctica/DumontDUrville",
        "Australia/Brisbane",
        "Australia/Sydney",
        "Australia/Hobart",
        "Asia/Yakutsk",
        "Pacific/Kosrae",
        "Pacific/Guadalcanal",
        "Asia/Magadan",
        "Asia/Vladivostok",
        "Antarctica/McMurdo",
        "Pacific/Auckland",
        "Pacific/Fiji",
        "Asia/Kamchatka",
        "Pacific/Chatham",
        "Pacific/Tongatapu",
        "Pacific/Kiritimati"
    };
    
    /**
     * Reads and writes yyyy-MM-dd in UTC. Each call builds a new instance, so callers never share
     * formatter state.
     */
    private static DateFormat getYMDFormat() {
        DateFormat result = new SimpleDateFormat("yyyy-MM-dd");
        result.setTimeZone(utcTimeZone);
        return result;
    }
    
    /**
     * Compact storage form of digits with a quoted letter Z. The Z is literal text, not an offset
     * field, so the result is UTC only because the zone is set to UTC here. Each call builds a new
     * instance.
     */
    private static DateFormat getISOFormat() {
        DateFormat result = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        result.setTimeZone(utcTimeZone);
        return result;
    }
    
    public static String formatISO8601(Date date) {
        return formatISO8601(date, getRequestContextTimeZone());        
    }

    /**
     * Picks the display zone in this order: the signed-in user's own zone, then the zone stored in
     * the HTTP session under detectedTimezone, then the server default. When no user is signed in,
     * the server default is used directly.
     */
    private static TimeZone getRequestContextTimeZone() {
        TimeZone tz = defaultTimeZone;
        RequestContext context = ApplicationServiceProvider.getInstance(RequestContext.class);
        User currentUser = context.getCurrentUser();
        if (currentUser != null) {
            tz = currentUser.getTimeZone();
            if (tz == null) {
                tz = (TimeZone)context.getHttpSession().getAttribute("detectedTimezone");
                if (tz == null) {
                    tz = defaultTimeZone;
                }
            }
        }
        return tz;
    }
    
    /**
     * Takes the zone as an argument instead of looking it up; convertJsonDateForClient passes UTC
     * here to skip the request lookup.
     */
    static String formatISO8601(Date date, TimeZone timeZone) {
        DateFormat isoDateFormat = new SimpleDateFormat(ISO8601_FORMAT_STRING);
        isoDateFormat.setTimeZone(timeZone);
        return isoDateFormat.format(date);
    }
    
    /**
     * No zone is set on the formatter, so the offset written in the text decides the instant. Text
     * without an offset fails to parse, and the result is null.
     */
    private static Date parseISO8601(String str) {
        DateFormat isoDateFormat = new SimpleDateFormat(ISO8601_FORMAT_STRING);
        return doParse(isoDateFormat, str);
    } 
    
    public static Date parseYMD(String string) {
        return doParse(getYMDFormat(), string);
    }

    public static String formatISOZulu(Date date) {
        return getISOFormat().format(date);
    }
    
    public static Date parseISOZulu(String string) {
        return doParse(getISOFormat(), string);
    }
    
    /**
     * Turns a ParseException into null, so every parse helper here reports bad input by returning
     * null instead of throwing.
     */
    private static Date doParse(DateFormat f, String string) {
        try {
            return f.parse(string);
        } catch (ParseException ex) {
            return null;
        }
    }
    
    /**
     * Splits a date into UTC year, month and day. Calendar.MONTH counts from 0, hence the +1. A
     * null date is treated as the epoch and gives year 1970, month 1, day 1.
     */
    public static JSONObject dateToJSON(Date date) throws JSONException {
        JSONObject rv = new JSONObject();
        Calendar cal = getUtcCalendar(date == null ? new Date(0) : date);
        rv.put("year", cal.get(Calendar.YEAR));
        rv.put("month", cal.get(Calendar.MONTH) + 1);
        rv.put("day", cal.get(Calendar.DAY_OF_MONTH));
        return rv;
    }
    
    /**
     * The argument is a count of seconds, not milliseconds. A negative value means no value and
     * gives type dtNull with every field zero; any other value gives dtTimeSpan.
     */
    public static JSONObject timeToDistanceOrNull(long time) throws JSONException {
        String type = time < 0 ? "dtNull" : "dtTimeSpan";

        long timeHours = 0;
        long timeMinutes = 0;
        long timeDays = 0;

        JSONObject timeSpan = new JSONObject();
        if (time < 0) {
            timeMinutes = 0;
            timeHours = 0;
            timeDays = 0;
        } else {
            // Example: 90061 seconds gives (90061/60)%60 = 1 minute, 90061/86400 = 1 day, and the
            // remaining 3661 seconds give 1 hour. Leftover seconds are dropped.
            long seconds = time;
            timeMinutes = (seconds / 60) % 60;
            timeDays = seconds / (60 * 60 * 24);
            seconds -= (timeDays * 60 * 60 * 24);
            timeHours = seconds / (60 * 60);
        }
        timeSpan.put("minutes", timeMinutes);
        timeSpan.put("hours", timeHours);
        timeSpan.put("days", timeDays);

        JSONObject distanceOrNull = new JSONObject();
        distanceOrNull.put("type", type);
        distanceOrNull.put("timeSpan", timeSpan);
        
        return distanceOrNull;
    }
    
    /**
     * Formats epoch milliseconds as a MEDIUM-style date and FULL-style time for the locale. No
     * zone is set, so the JVM default zone applies.
     */
    public static String formatTime(long millis, Locale locale) {
        return SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.FULL, locale).format(millis);        
    }
    
    // in: Date ISO without timezone, datetime expected in UTC or user timezone. out: date ISO with timezone
    public static void convertJsonDateFromClient(JSONObject json, String attribute, boolean utc) throws Exception {
        // optString returns an empty string when the attribute is missing, so missing and empty
        // values both leave the object unchanged.
        String datetime = json.optString(attribute);
        if (!datetime.isEmpty()) {
            DateFormat isoDateFormatNoZone = new SimpleDateFormat(ISO8601_FORMAT_STRING_NO_ZONE);
            // When utc is false, the wall-clock text is read in the requester's zone, so the same
            // text maps to different instants for users in different zones.
            if (utc) {
                isoDateFormatNoZone.setTimeZone(utcTimeZone);
            } else {
                isoDateFormatNoZone.setTimeZone(getRequestContextTimeZone());
            }
            Date date = doParse(isoDateFormatNoZone, datetime);
            // Unparseable text raises a ParseException carrying the text at offset 0, and the
            // attribute keeps its original value.
            if(date == null) {
                throw new ParseException(datetime, 0);
            }
            // Replaces the client's text in place with the compact UTC storage form.
            json.put(attribute, DateHelper.formatISOZulu(date));
        }
    }
    
    
    // in: datetime ISO zuluTimeZone, out: datetime ISO with timezone (will be displayed to user)
    public static void convertJsonDateForClient(JSONObject json, String attribute, boolean utc) throws JSONException {
        String str = json.optString(attribute);
        if (str != null) {
            // A value that is not in the compact UTC form parses to null and is left unchanged.
            Date date = DateHelper.parseISOZulu(str);
            if (date != null) {
                if (utc) {
                    json.put(attribute, formatISO8601(date, utcTimeZone));
                } else {
                    json.put(attribute, formatISO8601(date));
                }
            }
        }    
    }

    public static TimeZone determineTimeZone(JSONObject timzoneOffsetData) throws JSONException {
        TimeZone tz = null;
        //Compute the timezone for given offsets
        if (timzoneOffsetData != null) {
            Date timeWinter = parseISO8601(timzoneOffsetData.getString("winter"));
            Date timeCurrent = parseISO8601(timzoneOffsetData.getString("current"));
            Date timeSummer = parseISO8601(timzoneOffsetData.getString("summer"));
            // Offsets arrive in seconds and are scaled to milliseconds for TimeZone.getOffset. For
            // example, a winterOffset of 3600 and a summerOffset of 7200 become 3600000 and
            // 7200000. Europe/Paris gives both, but Africa/Lagos, which has no daylight shift,
            // gives 3600000 in summer and does not match. A zone fits only if all three instants
            // agree, which separates zones with the same standard offset but different daylight
            // rules.
            int offsetWinter = timzoneOffsetData.getInt("winterOffset") * 1000;
            int offsetCurrent = timzoneOffsetData.getInt("currentOffset") * 1000;
            int offsetSummer = timzoneOffsetData.getInt("summerOffset") * 1000;

            for (String ID : TIME_ZONE_ID_CUSTOM_LIST) {
                TimeZone testTz = TimeZone.getTimeZone(ID);

                int testSummerOffset = testTz.getOffset(timeSummer.getTime());
                int testWinterOffset = testTz.getOffset(timeWinter.getTime());
                int testCurrentOffset = testTz.getOffset(timeCurrent.getTime());
                if (testSummerOffset == offsetSummer && testWinterOffset == offsetWinter && testCurrentOffset == offsetCurrent) {
                    tz = testTz;
                    break;
                }
            }
        }
        //Fallback to the server's default time zone
        if (tz == null) {
            // When no offset data was sent or no candidate fits, the server default is kept if its
            // ID is in the list or it has the same rules as a listed zone. Otherwise Etc/GMT is
            // returned.
            tz = TimeZone.getDefault();
            boolean match = false;
            String defaultZoneId = tz.getID();
            
            //Try to find exact ID first
            for (String ID : TIME_ZONE_ID_CUSTOM_LIST) {
                if (defaultZoneId.equals(ID)) {
                    match = true;
                    break;
                }
            }

            //Try to find same rules
            if (!match) {
                for (String ID : TIME_ZONE_ID_CUSTOM_LIST) {
                    TimeZone testTz = TimeZone.getTimeZone(ID);
                    // hasSameRules compares offset and daylight rules, not IDs, so a default zone
                    // that is an alias of a listed zone is still kept.
                    if (tz.hasSameRules(testTz)) {
                        match = true;
                        break;
                    }
                }
            }
            
            //Try to find same basic offset
            if (!match) {
                for (String ID : TIME_ZONE_ID_CUSTOM_LIST) {
                    TimeZone testTz = TimeZone.getTimeZone(ID);
                    if (tz.getRawOffset() == testTz.getRawOffset()) {
                        break;
                    }
                }
            }
            if (!match) {
                //Can't find a time zone with given offsets
                tz = TimeZone.getTimeZone("Etc/GMT");
            }
        }
        return tz;
    }    
    
    /**
     * Each month counts as exactly 30 days. For example, addMonths(d, 2) moves d forward 60 days,
     * or 1440 hours, not to the same day two months later.
     */
    public static Date addMonths(Date originalDate, int monthsToAdd) {
        return addDays(originalDate, monthsToAdd * 30);
    }    
        
    public static Date addDays(Date originalDate, int daysToAdd) {
        return addHours(originalDate, daysToAdd * 24);
    }
    
    /**
     * Plain millisecond arithmetic that ignores daylight shifts. The product is computed as a long
     * because MILLIS_PER_HOUR is a long.
     */
    public static Date addHours(Date originalDate, int hoursToAdd) {
        return new Date(originalDate.getTime() + hoursToAdd * DateHelper.MILLIS_PER_HOUR);
    }
    
    public static Calendar getUtcCalendar() {
        return Calendar.getInstance(utcTimeZone);
    }

    public static Calendar getUtcCalendar(Date date) {
        Calendar result = getUtcCalendar();
        result.setTime(date);
        return result;
    }
    
    /**
     * clear() zeroes the time fields first, so the result is midnight UTC of that day. month
     * counts from 0 as in Calendar, so 0 is January.
     */
    public static Calendar getUtcCalendar(int year, int month, int dayOfMonth) {
        Calendar result = getUtcCalendar();
        result.clear();
        result.set(year, month, dayOfMonth);
        return result;
    }    
}
