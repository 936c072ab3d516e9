/*
 * Serves calendar downloads under /calendar, where the path selects either the current user's
 * calendar or one item's calendar. A CalendarHandler built for this request writes the .ics body,
 * and the transaction is committed on success.
 */
package com.dorrinia.workspace.api.client;

import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class CalendarServlet extends BaseServlet
{

	private APIFactory apiFactory;

	public CalendarServlet()
	{
		super(true);
	}

	@Inject
	public void setApiFactory(APIFactory apiFactory)
	{
		this.apiFactory = apiFactory;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String pathInfo = pathFrom("/calendar", request);

		Pattern userPattern = Pattern.compile("/user");
		Matcher userMatcher = userPattern.matcher(pathInfo);

		// Item paths start with the numeric id followed by a dot or dash and anything after it, so
		// "/42.ics" and "/42-team.ics" both give item 42. "/user" must match exactly, and every
		// other path gets 404.
		Pattern itemPattern = Pattern.compile("/([0-9]+)[\\.-].*");
		Matcher itemMatcher = itemPattern.matcher(pathInfo);

		boolean isUser = false;
		Long itemId = null;

		if (userMatcher.matches())
			isUser = true;
		else if (itemMatcher.matches()) {
			itemId = Long.parseLong(itemMatcher.group(1));
		}
		else {
			response.sendError(HttpServletResponse.SC_NOT_FOUND, "Invalid URL");
			return;
		}

		try {
			// The APIChannel wraps this request and response, so the handler writes straight into
			// the response.
			CalendarHandler handler = apiFactory.create(CalendarHandler.class, new APIChannel(request, response));
			if (isUser)
				handler.getUserCalendar();
			else
				handler.getItemCalendar(itemId);

			database.commitTransaction();
		}
		catch(WorkspaceServerException ex)
		{
			LogService.mainLogger().error(String.format("Error exporting calendar (id=%d): %s", itemId, ex.getMessage()), ex);
			// Handler errors are logged and sent back with the exception's HTTP code, and no
			// commit happens on this path.
			response.sendError(ex.getHttpCode(), ex.getMessage());
		}
	}
}
