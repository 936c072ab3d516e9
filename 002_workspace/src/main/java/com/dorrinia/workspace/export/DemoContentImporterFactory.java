/*
 * Keeps the database, file store operations and event bus and builds a new importer for each user
 * id it is given, passing those shared dependencies along with that id.
 */
package com.dorrinia.workspace.export;

import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.events.EventBus;
import com.dorrinia.workspace.filestore.FileStoreOperations;

public class DemoContentImporterFactory {

    private final Database database;
    private final FileStoreOperations fileStoreOperations;
    private final EventBus eventBus;

    public DemoContentImporterFactory(Database database, FileStoreOperations fileStoreOperations, EventBus eventBus) {
        this.database = database;
        this.fileStoreOperations = fileStoreOperations;
        this.eventBus = eventBus;
    }

    /**
     * Each call returns a fresh importer, because an importer keeps per-import state (its id map
     * and importing user); each construction also extends the current TrueZIP archive detector.
     */
    public DemoContentImporter create(long userId) {
        return new DemoContentImporter(userId, database, fileStoreOperations, eventBus);
 }
}
