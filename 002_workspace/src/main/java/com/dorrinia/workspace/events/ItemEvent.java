/*
 * Event that names a changed item by its id, together with the kind of change; only the id is
 * kept, not the Item itself.
 */
package com.dorrinia.workspace.events;

import com.dorrinia.workspace.Item;

public class ItemEvent extends AbstractEvent {
  
  private final Long itemId;
  private final Change change;

  public ItemEvent(Item item, Change change) {
    this.itemId = item.getId();
    this.change = change;
  }

  public Long getItemId() {
    return itemId;
  }

  public Change getChange() {
    return change;
  }
  
}
