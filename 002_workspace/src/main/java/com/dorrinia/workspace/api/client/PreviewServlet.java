package com.dorrinia.workspace.api.client;

import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIChannel;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class PreviewServlet extends BaseServlet
{
	private PreviewProvider previewProvider;

	@Inject
	public PreviewServlet(PreviewProvider previewProvider)
	{
		super(true);
		this.previewProvider = previewProvider;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String pathInfo = pathFrom("/preview", request);

		//.../preview/ITEM_ID/FILE_NAME
		Pattern p = Pattern.compile("/([0-9]+)/(.*)");
		// The id must be digits followed by a slash, and the file name may contain further
		// slashes; "/42/index.html" gives item 42 and "index.html".
		Matcher m = p.matcher(pathInfo);

		if (!m.matches())
		{
			response.sendError(404, "Invalid URL format");
			return;
		}

		long itemId = Long.parseLong(m.group(1));
		// A missing or non-numeric "version" leaves the value at 0, because the exception is
		// swallowed.
		int version = 0;
		try
		{
			version = Integer.parseInt(request.getParameter("version"));
		}
		catch (Exception e)
		{
		}
		String fileName = m.group(2);

		try
		{
			previewProvider.getHtmlPreview(new APIChannel(request, response), itemId, version, fileName);
		}
		catch (WorkspaceServerException ex)
		{
			// Only the status code is sent, without the exception's message.
			response.sendError(ex.getHttpCode());
		}
	}

}
