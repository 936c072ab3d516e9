/*
 * Event carrying only the id of an item whose membership changed; MembersHandler registers one
 * after each membership write.
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.events.AbstractEvent;

public class MembersChangedEvent extends AbstractEvent {
    private final long itemId;
    
    public MembersChangedEvent(long itemId) {
        this.itemId = itemId;    
    }
    
    public long getItemId() {
        return itemId;
    }
}
