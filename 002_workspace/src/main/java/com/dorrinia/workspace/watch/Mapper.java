package com.dorrinia.workspace.watch;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.AsyncContext;

/**
 * Temporary data structure where asynchronous requests wait to be notified.
 * Keeps an internal data structure which associates each watched file library
 * with the list of clients waiting for its change.
 * Operations on the mapping must be synchronized.
 */
public class Mapper
{
    /**
     * Internal data structure. Contains a record for each watched file libray.
     */
    private final Map<Long,Record> library;
    
    public Mapper()
    {
        // Keyed by file library id; HashMap itself is not thread-safe, so every access below locks
        // on this map.
        library = new HashMap<Long,Record>();
    }
    
    /**
     * Adds an async connection to the mapping. 
     * @param itemId Identifies the watched file library.
     * @param connection The connection.
     */
    public void addConnection( long itemId, AsyncContext connection )
    {
        synchronized( library )
        {
            // Get-or-create must happen under one lock, or two concurrent callers for a new id
            // could each put a Record and one connection would be lost.
            Record entry = library.get( itemId );
            if( entry == null )
            {
                entry = new Record();
                library.put( itemId, entry );
            }
            entry.addDestination( connection );
        }
    }
    
    /**
     * Complete asynchronous requests and clear the mapping. Executed on watcher
     * shutdown.
     */
    public void clear()
    {
        synchronized( library )
        {
            // Records are completed before the map is cleared so no waiting request is left open
            // once its record is unreachable.
            for( Record rec : library.values() )
                rec.destroy();
            library.clear();
        }
    }
    
    /**
     * Remove empty records.
     */
    public void prune()
    {
        synchronized( library )
        {
            // Removal goes through the iterator; calling library.remove inside the loop would
            // throw ConcurrentModificationException.
            Iterator<Map.Entry<Long,Record>> iter = library.entrySet().iterator();
            while( iter.hasNext() )
            {
                Map.Entry<Long,Record> entry = iter.next();
                if( entry.getValue().isEmpty() )
                    iter.remove();
            }
        }
    }
    
    /**
     * Find record for a specific item.
     * @param id The item's id.
     * @return The record. Null if not present.
     */
    public Record find( long id )
    {
        synchronized( library )
        {
            // The returned Record is used outside this lock; its queue is concurrent, so iterating
            // it while listeners remove entries is allowed.
            return library.get( id );
        }
    }

}
