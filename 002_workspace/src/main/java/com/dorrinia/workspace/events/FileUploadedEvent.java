/*
 * ItemEvent that reports Change.CREATED for an item and also carries the ItemFile the upload
 * added.
 */
package com.dorrinia.workspace.events;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.ItemFile;

public class FileUploadedEvent extends ItemEvent {

  protected final ItemFile newFile;

  public FileUploadedEvent(Item item, ItemFile newFile) {
    super(item, Change.CREATED);
    this.newFile = newFile;
  }

  public ItemFile getNewFile() {
    return newFile;
  }

  
}
