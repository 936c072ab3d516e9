/*
 * Starts a full rebuild of the search index in the background and reports its progress. reindex
 * refuses while a rebuild is flagged as running; otherwise it purges the index, starts Hibernate
 * Search's mass indexer with a fresh progress monitor and removes the stored index version
 * setting. waitForCompletion then polls the returned task, and getStatus reads the shared monitor.
 * init and shutdown do nothing.
 */
package com.dorrinia.workspace.search;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.Status;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.hibernate.Session;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.MassIndexer;
import org.hibernate.search.Search;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton that manages reindexing
 *
 */
@Singleton
public class Reindexer implements Service
{

    public static final String INDEX_VERSION_CFG_NAME = "IndexVersion";
    /**
     * Stored under INDEX_VERSION_CFG_NAME; reindex removes that setting when a rebuild starts.
     */
    public static final String INDEX_VERSION = "3";

    /**
     * Static and volatile, so getStatus on any thread sees the monitor of the latest rebuild; it
     * stays null until the first reindex.
     */
    private static volatile ReindexingProgressMonitor progressMonitor;
    private Database database;
    private Configuration configuration;

    private Future<?> futureTask;

    @Inject
    public Reindexer(Database database, Configuration configuration)
    {
        this.database = database;
        this.configuration = configuration;
    }

    public boolean reindex()
    {
        synchronized (ReindexingProgressMonitor.reindexingInProgress)
        {
            // Returns false without starting anything when a rebuild is already flagged as
            // running.
            if (ReindexingProgressMonitor.reindexingInProgress)
            {
                return false;
            } else
            {
                Session session = database.getSession();
                FullTextSession fullTextSession = Search.getFullTextSession(session);
                MassIndexer massIndexer = fullTextSession.createIndexer();
                progressMonitor = new ReindexingProgressMonitor();
                massIndexer.progressMonitor(progressMonitor);
                // purgeAllOnStart empties the index first, so search results are incomplete until
                // the rebuild finishes.
                massIndexer.purgeAllOnStart(true);
                futureTask = massIndexer.start();
                ReindexingProgressMonitor.reindexingInProgress = true;
                // From the moment a rebuild starts, no index version is recorded in the
                // configuration.
                configuration.removeProperty("Properties", INDEX_VERSION_CFG_NAME);
                return true;
            }
        }
    }

    /**
     * Waits for reindexing to complete
     *
     * @return true if waiting was successful and reindexing is done, false
     * otherwise
     */
    public boolean waitForCompletion()
    {
        if (futureTask != null)
        {
            try
            {
                // Blocks for at most 30 seconds per call, so callers poll until it returns true.
                futureTask.get(30, TimeUnit.SECONDS);
            } catch (TimeoutException ex)
            {
                // this is not an error case, reindexing is just still running
            } catch (Exception ex)
            {
                LogService.mainLogger().debug("Waiting for reindexer failed", ex);
                // Any other failure, including interruption, cancels the rebuild, so isDone then
                // returns true.
                futureTask.cancel(true);
            }
            return futureTask.isDone();
        } else
        {
            // Without a started task there is nothing to wait for.
            return true;
        }
    }

    public JSONObject getStatus() throws JSONException
    {
        // Before any reindex the Status.IDDLE status is returned.
        return (progressMonitor != null) ? progressMonitor.toJSON() : Status.IDDLE.toJSON();
    }

    @Override
    public void init() throws Exception
    {
    }

    @Override
    public void shutdown()
    {
    }

}
