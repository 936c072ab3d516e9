package com.dorrinia.workspace.watch;

import org.json.JSONObject;

/**
 *
 * A class notifying clients about change of an item can implement this interface.
 */
public interface Notifiable {
    /**
     * Signal a change of an item. This method is where implementing classes can
     * store the change in some storage.
     * 
     * @param itemId Id of the changed item.
     * @param payload Data describing the change.
     */
    public void signal( long itemId, JSONObject payload );
    
}
