package com.dorrinia.workspace.watch;

import java.io.IOException;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncEvent;
import javax.servlet.AsyncListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An entry in the asynchronous requests store.
 */
public class Record implements AsyncListener,Iterable<AsyncContext> {

    /**
     * Concurrent queue because container listener callbacks remove entries on other threads while
     * reset or iteration walks it.
     */
    private final Queue<AsyncContext> destinations;
    
    public Record()
    {
        destinations = new ConcurrentLinkedQueue<AsyncContext>();
    }
    
    void addDestination( AsyncContext destination )
    {
        // The listener is registered before queuing, so a completion, timeout or error on this
        // context removes it from the queue.
        destination.addListener( this );
        destinations.add( destination );
    }
    
    /**
     * Complete all requests and empty destination list.
     */
    void destroy()
    {
        reset();
        // Completing fires onComplete, which removes entries already; clear drops any left behind.
        destinations.clear();
    }

    /**
     * Complete all requests.
     */
    void reset()
    {
        for( AsyncContext ac : destinations )
        {
            try
            {
                // complete throws IllegalStateException when the request was already completed or
                // timed out; such contexts are skipped so the rest still get completed.
                ac.complete();
            }
            catch( IllegalStateException e )
            {
                // ignore it
            }
        }
    }
    
    @Override
    public void onComplete( AsyncEvent ev ) throws IOException
    {
        destinations.remove( ev.getAsyncContext() );
    }

    @Override
    public void onTimeout( AsyncEvent ev ) throws IOException
    {
        // The empty reply goes through sendTimedOut, which returns early if an answer was already
        // sent for this request; completing ends the request, else the container answers 500.
        WatcherUtil.sendTimedOut( (HttpServletRequest)ev.getAsyncContext().getRequest(), 
                (HttpServletResponse)ev.getAsyncContext().getResponse() );
        ev.getAsyncContext().complete();
        destinations.remove( ev.getAsyncContext() );
    }

    @Override
    public void onError( AsyncEvent ev ) throws IOException
    {
        destinations.remove( ev.getAsyncContext() );
    }

    @Override
    public void onStartAsync( AsyncEvent ev ) throws IOException {}

    @Override
    public Iterator<AsyncContext> iterator()
    {
        return destinations.iterator();
    }
    
    boolean isEmpty()
    {
        return destinations.isEmpty();
    }
}
