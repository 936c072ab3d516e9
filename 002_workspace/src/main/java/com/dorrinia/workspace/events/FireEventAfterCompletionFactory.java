/*
 * Guice assisted-injection factory that builds a FireEventAfterCompletion for a given event.
 */
package com.dorrinia.workspace.events;

public interface FireEventAfterCompletionFactory {

  FireEventAfterCompletion create(AbstractEvent event);
  
}
