/*
 * Base for bus events that can carry a failure: setError stores a subscriber's error, and check
 * rethrows it, wrapping it as OPERATION_FAILED unless it already is a WorkspaceServerException.
 */
package com.dorrinia.workspace.events;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;

public abstract class AbstractEvent {
  
  private Throwable error;

  public void setError(Throwable error) {
    this.error = error;
  }

  public void check() throws WorkspaceServerException {
    if (error != null) {
      if (error instanceof WorkspaceServerException)
        throw (WorkspaceServerException)error;
      throw new WorkspaceServerException(ErrorCode.OPERATION_FAILED, "Event failed", error);
    }
  }
}
