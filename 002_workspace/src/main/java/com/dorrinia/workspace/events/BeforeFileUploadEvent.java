/*
 * Event holding the new ItemFile of an upload, which subscribers read through getNewFile.
 */
package com.dorrinia.workspace.events;

import com.dorrinia.workspace.ItemFile;

public class BeforeFileUploadEvent extends AbstractEvent {

  private ItemFile newFile;

  public BeforeFileUploadEvent(ItemFile newFile) {
    this.newFile = newFile;
  }

  public ItemFile getNewFile() {
    return newFile;
  }
  
}
