/*
 * Answers watcher API calls by comparing the hashes a client sends for its file libraries and
 * their files with the server's state, and collecting one change event per difference in
 * differenceBuffer. For each listed library, processLibrary checks that it exists and that the
 * user may READ it. Then, when the library hash matches the dispatcher's cached hash, traceItems
 * compares the files one by one; otherwise the whole library is reported changed. If nothing
 * differed and the client allows waiting, the request turns asynchronous and is registered with
 * the dispatcher under the library ids; otherwise the events are returned at once. checkItemHash
 * compares a single hash without waiting.
 */
package com.dorrinia.workspace.watch;

import com.dorrinia.workspace.CommonActionException;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.servlet.AsyncContext;

import org.hibernate.Session;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class WatcherHandler extends APIHandler
{
    
    /**
     * 480*1000 is 480000 ms (8 minutes); MAX_TIMEOUT is 960000 ms (16 minutes). getTimeoutParam
     * replaces values outside 0..MAX_TIMEOUT with this default.
     */
    public final static long DEFAULT_TIMEOUT = 480*1000; //milliseconds
    public final static long MAX_TIMEOUT = 960*1000;
    private static final Logger log = LogService.watcherLogger();

    /**
     * Filled by onItemChange and onLibraryNotFound while watcherWatchItems runs. Whether it is
     * empty decides between waiting and answering immediately.
     */
    private JSONArray differenceBuffer = new JSONArray();
    private final LocalNotificationDispatcher watcher;
    private final RequestContext requestContext;

    @Inject
    public WatcherHandler( LocalNotificationDispatcher watcher, RequestContext rc )
    {
        this.watcher = watcher;
        this.requestContext = rc;
    }

    /**
     * WatchItems, alias of Watcher.watchItems
     * 
     */
    @APICall( method = "WatchItems", asyncResponse = true )
    public JSONObject watchItems( JSONObject params ) throws Exception
    {
        // Both method names run the same logic and return the same result.
        return watcherWatchItems( params );
    }

    /**
     * WatchItems
     * 
     */
    @APICall( method = "Watcher.watchItems", asyncResponse = true )
    public JSONObject watcherWatchItems( JSONObject params ) throws Exception
    {
        // Must be read before libraries are processed; a timeout of 0 forces an immediate answer
        // even when nothing changed.
        long timeout = getTimeoutParam( params );

        // Each entry must carry "id", "hash" and "items". A missing key makes the JSON getters
        // throw, which aborts the whole call.
        JSONArray libraries = params.getJSONArray( "fileLibraries" );
        if( log.isDebugEnabled() )
        {
            log.debug( "watch items started." );
            log.debug( String.format( "User %s requests to watch %d file libraries, %s",
                    getCurrentUser().getUserName(), libraries.length(), requestContext.clientInfoString() ) );
        }

        for( int i = 0; i < libraries.length(); i++ )
        {
            JSONObject library = libraries.getJSONObject( i );
            processLibrary( library );
        }

        // Example: no differences and timeout 480000 puts the request in async mode; with timeout
        // 0, the reply is {"changes": []}. A missing library adds a NOT_FOUND event, and a denied
        // one throws, so waiting happens only when every listed library exists and is readable.
        if( differenceBuffer.length() == 0 && timeout != 0 ) //timeout == 0 means the client does not wait
        { // nothing changed and client wants to wait for changes
            // The async context ends after this timeout unless it is completed earlier.
            AsyncContext connection = apiChannel.startAsync( timeout );
            int idLength = libraries.length();
            List<Long> ids = new ArrayList<Long>( idLength );
            for( int i = 0; i < idLength; i++ )
                ids.add( libraries.getJSONObject( i ).getLong( "id" ) );

            watcher.addConnection( connection, ids );
            // Null means no reply is written by this call; the request stays open on the async
            // context.
            return null; // do not answer now
        }
        else
        {
            // Example reply: {"changes":[{"id":5,"type":"File"}]}.
            return new JSONObject().put( WatcherUtil.CHANGES, differenceBuffer );
        }
    }

    /**
     * CheckItemHash
     * 
     */
    @APICall( method = "Watcher.checkItemHash" )
    public JSONObject checkItemHash( JSONObject params ) throws Exception
    {
        // Reply shape is {"equals": true|false}; checkHash throws for missing, unreadable or
        // unsupported items.
        return new JSONObject().put( "equals", checkHash( params.getLong( "id" ), params.getString( "hash" ) ) );
    }

    private void processLibrary( JSONObject library ) throws Exception
    {
        long libId = library.getLong( "id" );
        String libHash = library.getString( "hash" );
        JSONArray items = library.getJSONArray( "items" );

        Session session = database.getSession();

        Item fileLibrary = (Item)session.get( Item.class, libId );
        // A missing library becomes an event rather than an error, so the other libraries are
        // still processed.
        if( fileLibrary == null )
        {
            onLibraryNotFound( libId );
            return;
        }

        try
        {
            // Rights are checked on the library item itself.
            itemAuthorizer.checkItemAuthorization( fileLibrary, Operation.READ );
        }
        catch( WorkspaceServerException ex )
        {
            // A denial is mapped to ITEM_NOT_FOUND with a permission message and, unlike a missing
            // library, aborts the whole call.
            throw new CommonActionException( ErrorCode.ITEM_NOT_FOUND, 
                    "Permission denied: User %1 does not have at least READ rights for file library with id=%2",
                    getCurrentUser().getUserName(), fileLibrary.getId() );
        }
        // A matching library hash means only file-level changes are possible, so files are
        // compared. A mismatch emits one event for the library and skips the per-file check.
        if( watcher.equalsCache( libId, libHash ) )
        {
            traceItems( fileLibrary, items );
        }
        else onItemChange( fileLibrary );
    }

    private void traceItems( Item fileLibrary, JSONArray items ) throws JSONException, IOException
    {
        final boolean debugEnabled = log.isDebugEnabled();
        // Server side: every File descendant paired with the hash of its current file data.
        Set<Item> childrenRecursive = fileLibrary.getAllChildrenOfType( "File" );
        // get server hashes of files
        List<Map.Entry<Item, String>> serverState = new LinkedList<Map.Entry<Item, String>>();
        for( Item item : childrenRecursive )
            serverState.add( new AbstractMap.SimpleEntry<Item, String>( item, item.getCurrentFile().getFileData().getHash() ) );

        childrenRecursive = null;
        // get client hashes of files
        List<Map.Entry<Long, String>> clientState = new LinkedList<Map.Entry<Long, String>>();
        for( int i = 0; i < items.length(); i++ )
        {
            JSONObject jo = items.getJSONObject( i );
            long id = jo.getLong( "id" );
            String hash = jo.getString( "hash" );
            clientState.add( new AbstractMap.SimpleEntry<Long, String>( id, hash ) );
        }

        items = null;
        // REMOVES items that have the same ids and are the same
        Iterator<Map.Entry<Long, String>> clientIt = clientState.iterator();
        while( clientIt.hasNext() )
        {
            Map.Entry<Long, String> clientEntry = clientIt.next();

            Iterator<Map.Entry<Item, String>> serverIt = serverState.iterator();
            while( serverIt.hasNext() )
            {
                Map.Entry<Item, String> serverEntry = serverIt.next();

                if( serverEntry.getKey().getId() == clientEntry.getKey() )
                {
                    serverIt.remove();
                    clientIt.remove();
                    if( debugEnabled )
                    {
                        log.debug( String.format(
                                "User %s: checking hash of file [id=%d] %s: server=%s - client=%s",
                                getCurrentUser().getUserName(), serverEntry.getKey().getId(),
                                serverEntry.getKey().getName(), serverEntry.getValue(), clientEntry.getValue() ) );
                    }

                    // Example: client (7, "a1") against server (7, "b2") adds an event for file 7;
                    // equal hashes add nothing.
                    if( !clientEntry.getValue().equals( serverEntry.getValue() ) )
                    {
                        log.debug( "Difference in file [id={}]", clientEntry.getKey() );
                        onItemChange( serverEntry.getKey() );
                    }
                    // Stops scanning the server list once this client id has been matched and
                    // removed.
                    break;
                }
            }
        }

        // Leftovers mean files were added on the server or are gone from it. The library gets its
        // own event in addition to any per-file events already added.
        if( !clientState.isEmpty() || !serverState.isEmpty() )
        {
            onItemChange( fileLibrary );
            if( debugEnabled )
            {
                if( !clientState.isEmpty() )
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append( "[" );
                    for( Map.Entry<Long, String> item : clientState )
                        sb.append( item.getKey() ).append( ", " ).append( item.getValue() ).append( "; " );
                    sb.append( "]" );
                    log.debug( String.format( "Item hashes do not match in file library [id=%d]. "
                            + "%d items are different on client: %s", fileLibrary.getId(),
                            clientState.size(), sb.toString() ) );
                }
                if( !serverState.isEmpty() )
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append( "[" );
                    for( Map.Entry<Item, String> item : serverState )
                        sb.append( item.getKey().getId() ).append( ", " ).append( item.getValue() ).append( "; " );
                    sb.append( "]" );
                    log.debug( String.format( "Item hashes do not match in file library [id=%d]. "
                            + "%d items are different on server: %s", fileLibrary.getId(),
                            serverState.size(), sb.toString() ) );
                }
            }
        }
    }

    /**
     * creates differenceEvent
     * @param item changed item
     */
    private void onItemChange( Item item )
    {
        // Each event carries only the item's id and type.
        differenceBuffer.put( WatcherUtil.createEvent( item ) );
    }

    private void onLibraryNotFound( long id )
    {
        // Event shape is {"id": id, "detail": "NOT_FOUND"}; it makes differenceBuffer non-empty,
        // so the call answers immediately.
        HashMap<String, Object> map = new HashMap<String, Object>( 1 );
        map.put( "id", id );
        map.put( "detail", "NOT_FOUND" );
        differenceBuffer.put( new JSONObject( map ) );
        if( log.isDebugEnabled() )
        {
            log.debug( String.format( "File library with id=%d does not exist", id ) );
        }
    }

    private long getTimeoutParam( JSONObject params )
    {
        // Example: a missing value gives 480000, -5 gives 480000, 2000000 gives 480000, and 0
        // stays 0.
        long timeout = params.optLong( "timeout", DEFAULT_TIMEOUT );
        if( timeout < 0 || timeout > MAX_TIMEOUT ) timeout = DEFAULT_TIMEOUT;

        return timeout;
    }

    private boolean checkHash( long id, String hash ) throws Exception
    {
        Item item = (Item)database.getSession().get( Item.class, id );
        if( item == null )
        {
            throw new CommonActionException( ErrorCode.ITEM_NOT_FOUND,
                    String.format( "Item with id %d was not found", id ) );
        }
        // Missing and unreadable items produce the identical ITEM_NOT_FOUND message.
        try
        {
            itemAuthorizer.checkItemAuthorization( item, Operation.READ );
        }
        catch( WorkspaceServerException ex )
        {
            throw new CommonActionException( ErrorCode.ITEM_NOT_FOUND,
                    String.format( "Item with id %d was not found", id ) );
        }
        String type = item.getType();
        if( "File".equals( type ) )
        {

            String fileHash = item.getCurrentFile().getFileData().getHash();

            return fileHash.equals( hash );

        }
        else if( "FileLib".equals( type ) || "FileFolder".equals( type ) )
        {
            // For both folders and libraries, the hash is compared with the dispatcher's cache
            // entry for the FileLib returned by getParentOfType.
            Item parentFl = item.getParentOfType( "FileLib" );

            return watcher.equalsCache( parentFl.getId(), hash );

        }
        // Any type other than File, FileLib or FileFolder fails with OPERATION_FAILED.
        throw new WorkspaceServerException( ErrorCode.OPERATION_FAILED, String.format(
                "Could not check hash for type: %s", type ) );
    }
}
