/*
 * Serves GET requests under /dataexport. It parses a comma-separated list of item ids from the
 * path and passes it to a DataExporter from the provider, which writes the zip to the response. A
 * path that does not match the pattern gets a 404, and a WorkspaceServerException is logged with
 * the ids and sent with its HTTP code and message.
 */
package com.dorrinia.workspace.export;

import com.google.inject.Singleton;
import com.dorrinia.workspace.BaseServlet;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APIChannel;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Singleton
public class DataExportServlet extends BaseServlet {
  private final Provider<DataExporter> dataExportProvider;
  
  @Inject
  public DataExportServlet(Provider<DataExporter> dataExportProvider) {
    super(true);
    this.dataExportProvider = dataExportProvider;
  }
  
  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    String pathInfo = pathFrom("/dataexport", request);
    // The whole remaining path must be a slash followed by digits and commas, so paths such as
    // /12/x or a bare slash get a 404.
    Pattern itemPattern = Pattern.compile("/([0-9,]+)");
    Matcher itemMatcher = itemPattern.matcher(pathInfo);
    if (!itemMatcher.matches()) {
      response.sendError(404, "Invalid URL");
      return;
    }

    // For /dataexport/12,7 the group is "12,7", which gives the ids 12 and then 7, in request
    // order.
    String[] params = itemMatcher.group(1).split(",");
    List<Long> idList = new ArrayList<Long>();
    for (String param : params)
      idList.add(Long.parseLong(param));

    try {
      dataExportProvider.get().exportItem(new APIChannel(request, response), idList);
    }
    catch (WorkspaceServerException ex) {
      LogService.mainLogger().error(String.format("Error exporting data for item ids=%s", Arrays.deepToString(idList.toArray())), ex);
      response.sendError(ex.getHttpCode(), ex.getMessage());
    }
  }
}
