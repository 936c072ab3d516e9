/*
 * Renders two events and a task through the run-mode ICalRenderer and searches the iCalendar text
 * for the calendar name, a timed start and location, the dates of an all-day event, and the task's
 * due time and completion.
 */
package com.dorrinia.workspace;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The iCal feed (/calendar/...) as ICalRenderer writes the events and tasks found under an item.
 */
public class ICalRendererTest {

    @Test
    public void eventsAndTasksBecomeCalendarComponents() throws Exception {
        String ics = RunModeFixture.injector().getInstance(ICalRenderer.class).renderCalendar(Arrays.asList(
                item("Event", "Meeting", "{startDate: '20261221T100000Z', endDate: '20261221T110000Z', location: 'Room 1'}"),
                item("Event", "Holiday", "{allday: true, startDate: '20261224T000000Z', endDate: '20261226T000000Z'}"),
                item("Task", "Report", "{dueDate: '20261220T100000Z', finished: true}")), "Team").toString();

        // The second argument of renderCalendar, "Team", is expected as the calendar's name
        // property.
        assertTrue(ics, ics.contains("X-WR-CALNAME:Team"));
        // A timed event keeps the UTC timestamp it was given in startDate.
        assertTrue(ics, ics.contains("DTSTART:20261221T100000Z") && ics.contains("LOCATION:Room 1"));
        // an all-day event ends on the day after its last day
        assertTrue(ics, ics.contains("DTSTART;VALUE=DATE:20261224") && ics.contains("DTEND;VALUE=DATE:20261227"));
        // dueDate becomes DUE, and finished: true becomes STATUS:COMPLETED.
        assertTrue(ics, ics.contains("DUE:20261220T100000Z") && ics.contains("STATUS:COMPLETED"));
    }

    private static Item item(String type, String name, String value) throws JSONException {
        Item item = new Item();
        item.setType(type);
        item.setName(name);
        // Parsing with JSONObject turns the relaxed notation (single quotes, unquoted keys) into
        // strict JSON text before it is stored as the item's value.
        item.setValue(new JSONObject(value).toString());
        item.onUpdate(null, new Date());
        return item;
    }
}
