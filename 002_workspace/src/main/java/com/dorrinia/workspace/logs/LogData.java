/*
 * Holds a list of log rows with a total item count, both set by code in the same package.
 */
package com.dorrinia.workspace.logs;

import java.util.Collections;
import java.util.List;

public class LogData {

  List<LogRow> viewport = Collections.emptyList();

  int totalItems;

  public List<LogRow> getViewport() {
    return viewport;
  }

  public int getTotalItems() {
    return totalItems;
  }
}
