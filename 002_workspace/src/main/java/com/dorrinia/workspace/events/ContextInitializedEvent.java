/*
 * Event with no data; subscribers recognise it by its type alone.
 */
package com.dorrinia.workspace.events;

public class ContextInitializedEvent extends AbstractEvent {
    
}
