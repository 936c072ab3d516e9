/*
 * Turns item and membership change events into watch signals, so watchers of file libraries learn
 * about changes. Guava's event bus calls the two subscribed methods. Each one loads the item from
 * the current database session and, depending on the kind of change, signals the item itself, each
 * file library under a space or page, or the file library above a file, folder or library. Signals
 * go through Notifiable, keyed by the id of the watched item.
 */
package com.dorrinia.workspace;

import com.google.common.eventbus.Subscribe;
import com.dorrinia.workspace.api.client.MembersChangedEvent;
import com.dorrinia.workspace.events.FileUploadedEvent;
import com.dorrinia.workspace.events.ItemEvent;
import com.dorrinia.workspace.watch.Notifiable;
import com.dorrinia.workspace.watch.WatcherUtil;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class EventNotificationListener implements Service {

    private final Notifiable notifiable;
    private final Database database;
    
    @Inject
    public EventNotificationListener(Notifiable notifiable, Database database) {
        this.notifiable = notifiable;
        this.database = database;
    }
    
    @Override
    public void init() throws Exception {
    }

    @Override
    public void shutdown() {
    }

    @Subscribe
    public void onItemChanged(ItemEvent event) {
        // The item is loaded before the switch so every branch works on the stored entity. Change
        // kinds not listed are ignored.
        Item item = loadItem(event.getItemId());
        switch (event.getChange()) {            
            case UNDELETED:
            case MOVED:
            case DELETED:
            case RENAMED:
                signalHierarchyChange(item);
                break;
            case TYPE_CHANGED:
                signalSingle(item);
                break;
            case CREATED:
                onItemCreated(item, event);
                break;
            default:
                break;
        }
    }
    
    @Subscribe
    public void onMembersChanged(MembersChangedEvent event) {
        Item item = loadItem(event.getItemId());
        signalHierarchyChange(item);
    }
    
    /**
     * A creation event that is a FileUploadedEvent is handled as an upload. Otherwise only a new
     * FileFolder produces a signal.
     */
    private void onItemCreated(Item change, ItemEvent event) {
        if (event instanceof FileUploadedEvent) {
            onFileUpload((FileUploadedEvent) event, change);
        } else if ("FileFolder".equals(change.getType())) {
            signalHierarchyChangeToParentLibrary(change);
        }        
    }
    
    private void onFileUpload(FileUploadedEvent event, Item change) {
        // A first version adds an entry to the library tree, so it counts as a hierarchy change. A
        // later version of a File changes only content.
        if (event.getNewFile().isFirstVersion()) {
            if (isFileLibraryMember(change)) {
                signalHierarchyChangeToParentLibrary(change);
            }
        } else if ("File".equals(change.getType())) {
            signalFileContentChangeToLibrary(change);
        }
    }
    
    private void signalSingle(Item change) {
        notifiable.signal(change.getId(), WatcherUtil.createEvent(change));
    }
    
    /**
     * Items that are neither a space or page nor a file library member produce no signal.
     */
    private void signalHierarchyChange(Item item) {
        if (isSpaceOrPage(item)) {
            signalHierarchyChangeToSubLibraries(item);
        } else if (isFileLibraryMember(item)) {
            signalHierarchyChangeToParentLibrary(item);
        }
    }
    
    /**
     * Recursion goes only through Page and Space children, so a file library below any other kind
     * of item is not reached. Each FileLib is signalled with an event built from the library
     * itself.
     */
    private void signalHierarchyChangeToSubLibraries(Item change) {
        for (Item child : change.getChildren()) {
            if ("FileLib".equals(child.getType())) {
                notifiable.signal(child.getId(), WatcherUtil.createEvent(child));
            } else if (isSpaceOrPage(child)) {
                signalHierarchyChangeToSubLibraries(child);
            }
        }
    }
    
    private void signalHierarchyChangeToParentLibrary(Item change) {
        Item fl = change.getParentOfType("FileLib");
        if (fl != null) {
            notifiable.signal(fl.getId(), WatcherUtil.createEvent(fl));
        }
    }
    
    /**
     * Unlike the hierarchy signal, the target is the library but the event is built from the
     * changed file, so the watcher sees which file changed.
     */
    private void signalFileContentChangeToLibrary(Item change) {
        Item fl = change.getParentOfType("FileLib");
        if (fl != null) {
            notifiable.signal(fl.getId(), WatcherUtil.createEvent(change));
        }
    }
    
    private static boolean isSpaceOrPage(Item item) {
        return item.hasType("Page", "Space");
    }
    
    private static boolean isFileLibraryMember(Item item) {
        return item.hasType("File", "FileFolder", "FileLib");
    }
    
    private Item loadItem(Long id) {
        return (Item)database.getSession().load(Item.class, id);
    }
    
    
    
}
