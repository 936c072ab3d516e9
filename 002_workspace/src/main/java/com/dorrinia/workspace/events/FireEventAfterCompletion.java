/*
 * AfterCompletionSync callback whose process fires the stored event on the EventBus, so a
 * subscriber failure surfaces as a WorkspaceServerException from process. Guice assisted injection
 * supplies the event, and the bus is injected.
 */
package com.dorrinia.workspace.events;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.dorrinia.workspace.utils.AfterCompletionSync;

import org.hibernate.Session;

public class FireEventAfterCompletion extends AfterCompletionSync {
  
  private final AbstractEvent event;
  private final EventBus eventBus;

  @Inject
  private FireEventAfterCompletion(@Assisted AbstractEvent event, EventBus eventBus) {
    this.event = event;
    this.eventBus = eventBus;
  }

  @Override
  protected void process(Session closedSession) throws Exception {
    eventBus.fireEvent(event);
  }
  
}
