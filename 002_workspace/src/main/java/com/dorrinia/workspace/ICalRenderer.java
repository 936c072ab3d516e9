/*
 * Converts stored items into an ical4j Calendar. renderCalendar sets the calendar-wide properties,
 * then turns each item into a VEvent when its type is "Event" and into a VToDo otherwise, reading
 * dates and flags from the item's JSON value. A JSON field that is missing or fails to parse is
 * swallowed, leaving its value null or false. Every component gets a display alarm and a UID built
 * from the item id, its update time and the host name.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.version.ProductVersionInfo;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.component.CalendarComponent;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Completed;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.Due;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Trigger;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;

import org.json.JSONObject;

@Singleton
public class ICalRenderer {
	/**
	 * Negative, so the alarm trigger falls 15 minutes before the component starts; it is passed as
	 * the minutes field of Dur.
	 */
	private static final int REMINDER_MINUTES = -15;
	
	/**
	 * 86,400,000 ms, which still fits in int arithmetic before it is widened to long.
	 */
	private static final long DAY_MILIS = 1000 * 60 * 60 * 24;
	
	private final String prodId;
	
	@Inject
	public ICalRenderer(ProductVersionInfo productVersionInfo) {
		// Built once per instance and added as PRODID to every calendar this renderer produces.
		prodId = "-//Example Soft//" + productVersionInfo.getProductName() + "//EN";
	}

	public Calendar renderCalendar(Collection<Item> calendarItems, String calname) {
		Calendar calendar = new Calendar();
		calendar.getProperties().add(new ProdId(prodId));
		calendar.getProperties().add(CalScale.GREGORIAN);
		calendar.getProperties().add(Version.VERSION_2_0);
		// Display name of the calendar, carried as an extension property.
		calendar.getProperties().add(new XProperty("X-WR-CALNAME", calname));
		
		// Components keep the iteration order of the given collection.
		for (Item calendarItem: calendarItems) {
			CalendarComponent calendarComponent = createCalendarComponent(calendarItem);
			calendar.getComponents().add(calendarComponent);
		}
		return calendar;
	}

	private CalendarComponent createCalendarComponent(Item calendarItem) {
		// The update time is part of the UID, so the UID changes every time the item's update time
		// changes.
		Uid uid = new Uid(calendarItem.getId() + "-" + calendarItem.getUpdatedTime() + "@" + OSInfo.getHostName());
		JSONObject valueJSON = calendarItem.getValueJSON();
		
		// Chooses date-only values for start and end when true, and UTC date-times when false.
		boolean allday = valueJSON.optBoolean("allday", false);

		String description = null;
		try {
			description = valueJSON.getString("description");
		} catch (Exception e) {
			// do nothing, we still have description set to null
		}
		
		CalendarComponent calendarComponent;
		if ("Event".equals(calendarItem.getType())) {
			String location = null;
			try {
				location = valueJSON.getString("location");
			} catch (Exception e) {
				// do nothing, we still have location set to null
			}
			Date startDate = null;
			try {
				String dateStr = valueJSON.getString("startDate");
				// Any parse or lookup failure is caught below, leaving startDate null.
				java.util.Date parsedDate = DateHelper.parseISOZulu(dateStr);
				if (allday) {
					// date-based
					startDate = new Date(parsedDate);
				} else {
					// date-time based
					startDate = new DateTime(parsedDate);
					((DateTime)startDate).setUtc(true);
				}
			} catch (Exception e) {
				// do nothing, we still have startDate set to null
			}
			
			Date endDate = null;
			try {
				String dateStr = valueJSON.getString("endDate");
				java.util.Date parsedDate = DateHelper.parseISOZulu(dateStr);
				// iCalendar treats a date-valued DTEND as exclusive, so an all-day event ending on
				// the 10th is written with DTEND on the 11th.
				if (allday) {
					// all-day event ends one day (24 hours) after the given end date, time zones are ignored
					parsedDate.setTime(parsedDate.getTime() + DAY_MILIS);
					endDate = new Date(parsedDate);
				} else {
					endDate = new DateTime(parsedDate);
					((DateTime)endDate).setUtc(true);
				}
			} catch (Exception e) {
				// do nothing, we still have endDate set to null
			}

			// The item name becomes the event summary; the alarm is attached right after.
			calendarComponent = new VEvent(startDate, calendarItem.getName());
			
			((VEvent)calendarComponent).getAlarms().add(createAlarm(calendarItem.getName()));
			
			calendarComponent.getProperties().add(new DtEnd(endDate));
			calendarComponent.getProperties().add(new Location(location));		
			
		} else {
			DateTime dueDate = null;
			try {
				String dateStr = valueJSON.getString("dueDate");
				java.util.Date parsedDate = DateHelper.parseISOZulu(dateStr);
				dueDate = new DateTime(parsedDate);
				dueDate.setUtc(true);
			} catch (Exception e) {
				// do nothing, we still have dueDate set to null
			}
			boolean finished = false;
			try {
				finished = valueJSON.getBoolean("finished");
			} catch (Exception e) {
				// do nothing, finished is still false
			}
			calendarComponent = new VToDo();	
			// Due is written only when dueDate parsed; without it the task carries no due date.
			if (dueDate != null) {
				calendarComponent.getProperties().add(new Due(dueDate));
			}
			((VToDo)calendarComponent).getAlarms().add(createAlarm(calendarItem.getName()));
			calendarComponent.getProperties().add(new Summary(calendarItem.getName()));
			// Status is COMPLETED or IN-PROCESS depending on the finished flag; a finished task
			// also records the item's update time as its completion time.
			calendarComponent.getProperties().add(finished ? Status.VTODO_COMPLETED : Status.VTODO_IN_PROCESS);
			if (finished) {
				calendarComponent.getProperties().add(new Completed(new DateTime(calendarItem.getUpdatedTime())));
			}
		}
		
		// Description and UID are added for both events and tasks.
		calendarComponent.getProperties().add(new Description(description));
		calendarComponent.getProperties().add(uid);
		
		return calendarComponent;
	}

	/**
	 * The item name doubles as the alarm text.
	 */
	private VAlarm createAlarm(String description) {
		VAlarm alarm = new VAlarm();
		alarm.getProperties().add(Action.DISPLAY);
		alarm.getProperties().add(new Description(description));
		alarm.getProperties().add(new Trigger(new Dur(0, 0, REMINDER_MINUTES, 0)));
		
		return alarm;
	}
}
