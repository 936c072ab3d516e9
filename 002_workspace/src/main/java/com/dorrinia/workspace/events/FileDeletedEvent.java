/*
 * ItemEvent for an item, always reporting Change.DELETED.
 */
package com.dorrinia.workspace.events;

import com.dorrinia.workspace.Item;

public class FileDeletedEvent extends ItemEvent{

  public FileDeletedEvent(Item item) {
    super(item, Change.DELETED);
  }
  
}
