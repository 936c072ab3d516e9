/*
 * Kinds of change to an item that an ItemEvent reports.
 */
package com.dorrinia.workspace.events;

public enum Change {

  CREATED, MOVED, DELETED, UNDELETED, RENAMED, TYPE_CHANGED
  
}
