package com.dorrinia.workspace.watch;

import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.api.APIChannel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for Watcher
 */
public class WatcherUtil
{

    public final static String CHANGES              = "changes";
    public final static int DEFAULT_VAITING_TIME = 10;

    /**
     * Flag attribute the servlet request must contain when an active answer has
     * already been sent to the client, thus it cannot be sent again.
     */
    public final static String ALREADY_SENT_FLAG    = "ALREADY_SENT";
    
    public static void sendResponse( JSONObject result, HttpServletRequest req, HttpServletResponse response )
            throws IOException
    {
        // A new channel wraps the raw request and response, because timeout callbacks happen
        // outside any API call.
        APIChannel channel = new APIChannel( req, response );

        try
        {
            // A JSONException here is dropped and the client gets no result.
            channel.sendResult( result );
        }
        catch( JSONException e )
        {
        }
    }

    /**
     * Send an empty response.<br> 
     * The method is synchronized on the request to avoid a concurrent active
     * answer for the same request!
     * @throws IOException
     */
    public static void sendTimedOut( HttpServletRequest req, HttpServletResponse response )
            throws IOException
    {
        // Test and set of the flag share one lock on the request, so only one of two concurrent
        // senders passes; sending itself happens outside the lock.
        synchronized( req )
        {
            if( Boolean.TRUE.equals( req.getAttribute( ALREADY_SENT_FLAG ) ) )
                return;
            
            req.setAttribute( ALREADY_SENT_FLAG, Boolean.TRUE );
        }
        
        JSONObject rv = new JSONObject();
        try
        {
            rv.put( CHANGES, new JSONArray() );
        }
        catch( JSONException e )
        {
        }
        sendResponse( rv, req, response );
    }

    public static JSONObject createEvent(Item item)
    {
        Map<String, Object> map = new HashMap<String, Object>(2);
        // A null item yields an empty event object rather than an exception.
        if(null != item) {
            map.put("id", item.getId());
            map.put("type", item.getType());
        }
        return new JSONObject(map);

    }
    
}
