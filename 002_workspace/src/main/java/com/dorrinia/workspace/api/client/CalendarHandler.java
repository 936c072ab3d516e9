/*
 * Exports iCalendar files of events and tasks, either for one item or for the current user's
 * favorites. Both entry points gather candidate Event and Task items with findAllCalendarItems and
 * keep only those the caller may READ. ICalRenderer then builds a Calendar, which sendCallendar
 * streams as an .ics attachment.
 */
package com.dorrinia.workspace.api.client;

import com.google.common.collect.Iterables;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.ICalRenderer;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.utils.ContentTypes;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.http.HttpServletResponse;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ValidationException;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class CalendarHandler extends APIHandler
{
	private final ICalRenderer iCalRenderer;

	@Inject
	public CalendarHandler(final ICalRenderer iCalRenderer)
	{
		this.iCalRenderer = iCalRenderer;
	}

	public void getItemCalendar(long itemId)
		throws WorkspaceServerException, IOException
	{
		// Throws unless the caller may READ the requested item; descendants are checked one by one
		// further down.
		Item parentItem = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
		
		// find calendar name in current or parent items
		String calname = null;
		// The calendar takes the first non-empty name found along getChain(true); if there is
		// none, the item id, e.g. "42", is used.
		for (Item chainItem : parentItem.getChain(true)) { 
			calname = chainItem.getName();
			if (calname != null && !calname.isEmpty())
				break;
		}
		if (calname == null || calname.isEmpty())
			calname = String.valueOf(itemId);

		Set<Item> parentItems = new HashSet<Item>();
		parentItems.add(parentItem);
		
		Set<Item> calendarItems = findAllCalendarItems(parentItems);
		Set<Item> authorizedItems = new HashSet<>();
		
		for (Item calendarItem : calendarItems) {
			try {	
				// A descendant without READ access is left out silently instead of failing the
				// whole export.
				itemAuthorizer.checkItemAuthorization(calendarItem, Operation.READ);
				authorizedItems.add(calendarItem);
			}
			catch (WorkspaceServerException ex) {
				// do not add inaccessible events/tasks
			}
		}

		Calendar calendar = iCalRenderer.renderCalendar(authorizedItems, calname);

		String filename = itemId + ".ics";
		try {
			// Validation is on only when at least one calendar item was found, counted before the
			// READ filter.
			sendCallendar(filename, calendar, !calendarItems.isEmpty());
		}
		catch (ValidationException e) {
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, String.format("The requested calendar %d is not valid", itemId), e);
		}
		catch (IOException e) {
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, String.format("Error exporting calendar %d", itemId), e);
		}
	}

	/**
	 * Headers are set before the body is written. An Expires date of 0 marks the response as
	 * already expired, and the content type is looked up from the file name, e.g. "42.ics". The
	 * ical4j outputter then writes the calendar to the servlet stream, validating it first when
	 * asked.
	 */
	private void sendCallendar(String filename, Calendar calendar, boolean validate) throws IOException, ValidationException {
		HttpServletResponse response = apiChannel.getResponse();

		String contentType = ContentTypes.getTypeByFilename(filename);

		response.setHeader("Content-Type", contentType);
		response.setDateHeader("Expires", 0);
		response.setHeader("Content-Disposition", "attachment; filename=" + filename);

		CalendarOutputter calendarOutputter = new CalendarOutputter(validate);
		OutputStream out = response.getOutputStream();
		calendarOutputter.output(calendar, out);
		out.flush();
	}

	public void getUserCalendar() throws WorkspaceServerException, IOException
	{
		User currentUser = getCurrentUser();
		String calName = currentUser.getFullName();
		Set<Item> calendarItems = findAllCalendarItems(currentUser.getFavorites());
		Set<Item> authorizedItems = new HashSet<>();

		for (Item calendarItem : calendarItems){
			try{
				itemAuthorizer.checkItemAuthorization(calendarItem, Operation.READ);
				authorizedItems.add(calendarItem);			
			}
			catch(WorkspaceServerException ex){
				// do not add inaccessible events/tasks
			}
		}

		Calendar calendar = iCalRenderer.renderCalendar(authorizedItems, calName);

		// Named after the user id, so user 7 gets "7.ics".
		String filename = String.format("%d.ics", currentUser.getId());
		try {
			sendCallendar(filename, calendar, !calendarItems.isEmpty());
		}
		catch (ValidationException e) {
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, String.format("The requested calendar for user %s is not valid", currentUser.getUserName()), e);
		}
		catch (IOException e) {
			throw new WorkspaceServerException(ErrorCode.INTERNAL_ERROR, String.format("Error exporting calendar for user %s", currentUser.getUserName()), e);
		}
	}

	/**
	 * Walks the tree level by level. Inputs that are Events or Tasks are kept as they are, and the
	 * rest become the first level of parent ids. Each round collects the Event and Task children
	 * of the current parents and takes their Space, Page, EventList and TaskList children as the
	 * next level. The walk ends when a level has no such children, and items of other types are
	 * never descended into.
	 */
	private Set<Item> findAllCalendarItems(Set<Item> items)
	{
		Set<Item> calendarItems = new HashSet<>();
		Set<Long> parentItems = new HashSet<>();

		for (Item item : items) {
			if (item.hasType("Event", "Task"))
				calendarItems.add(item);
			else 
				parentItems.add(item.getId());
		}

		Session session = database.getSession();

		while (!parentItems.isEmpty()) {

			// Parent ids go to the database in batches of 100, which keeps each IN list bounded.
			Iterable<List<Long>> subSets = Iterables.partition(parentItems, 100);
			Set<Long> nextParentsIds = new HashSet<>();

			for (List<Long> subSet : subSets) {
				Criteria calendarItemsCrit = session.createCriteria(Item.class);
				calendarItemsCrit.add(Restrictions.disjunction()
						.add( Restrictions.eq("type", "Event"))
						.add( Restrictions.eq("type", "Task")))
				.add(Restrictions.in("parent.id", subSet));
				List<Item> calendarItemList = calendarItemsCrit.list();

				calendarItems.addAll(calendarItemList);

				Criteria nextParentsCriteria = session.createCriteria(Item.class);
				nextParentsCriteria.setProjection(Projections.id());
				nextParentsCriteria.add(Restrictions.disjunction()
						.add( Restrictions.eq("type", "Space"))
						.add( Restrictions.eq("type", "Page"))
						.add( Restrictions.eq("type", "EventList"))
						.add( Restrictions.eq("type", "TaskList")))
				.add(Restrictions.in("parent.id", subSet));
				nextParentsIds.addAll(nextParentsCriteria.list());
			}

			// Only the container ids found in this round are visited next.
			parentItems = new HashSet<Long>(nextParentsIds);
		}
		return calendarItems;
	}
}
