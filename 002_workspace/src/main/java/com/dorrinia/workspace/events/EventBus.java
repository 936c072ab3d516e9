/*
 * Guava EventBus that passes subscriber failures back to the code that fired the event. The
 * constructor replaces the handlers of the logger Guava names after this bus with one that takes
 * the event from the per-thread slot, clears the slot and stores the thrown error on that event,
 * unwrapped from InvocationTargetException. fireEvent then throws that error through check, while
 * optFireEvent only logs it.
 */
package com.dorrinia.workspace.events;

import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;

import java.lang.reflect.InvocationTargetException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.inject.Singleton;

@Singleton
public class EventBus extends com.google.common.eventbus.EventBus {  
  
  private Logger logger;

  private final ThreadLocal<AbstractEvent> events = new ThreadLocal<AbstractEvent>();
  
  private static final String EVENT_BUS_NAME = "The Event Bus";
  
  public EventBus() {
    super(EVENT_BUS_NAME);

    // Subscriber exceptions are only logged by the bus; capture them and attach them to the current event
    logger = Logger.getLogger(com.google.common.eventbus.EventBus.class.getName() + "." + EVENT_BUS_NAME);
    for(Handler handler: logger.getHandlers())
      logger.removeHandler(handler);
    
    logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        AbstractEvent event = EventBus.this.events.get();
        // Clearing the slot here keeps only the first failing subscriber's error for each
        // fireEvent.
        EventBus.this.events.remove();
        if (event != null) {
          Throwable thrown = record.getThrown();
          event.setError(thrown instanceof InvocationTargetException ? thrown.getCause() : thrown);
        }
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() throws SecurityException {
      }
    });    
  }
  
  public void fireEvent(AbstractEvent event) throws WorkspaceServerException {
    // The slot is set before post because a plain Guava EventBus calls its subscribers on the
    // posting thread.
    events.set(event);    
    post(event);
    event.check();
  }
  
  public void optFireEvent(AbstractEvent event) {
    try {
      fireEvent(event);
    } catch (WorkspaceServerException ex) {
      LogService.mainLogger().error("Event failed.", ex);
    }
  }  
  
}
