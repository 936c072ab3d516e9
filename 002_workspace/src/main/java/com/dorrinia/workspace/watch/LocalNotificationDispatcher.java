/*
 * Delivers change notifications to long-poll connections in batches and answers whether a client's
 * hierarchy hash is current. addConnection registers an AsyncContext under item ids in the mapper.
 * signal drops the cached hash for an id and buffers the message for every context registered
 * under it. Every 10 seconds a scheduled flush writes each context's buffered changes, completes
 * the contexts and swaps in an empty buffer. signal, flush and addConnection all lock the
 * dispatcher, so they never interleave. An hourly task prunes the mapper on the same single
 * scheduler thread.
 */
package com.dorrinia.workspace.watch;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.RequestContext;
import com.dorrinia.workspace.Service;
import com.dorrinia.workspace.logs.LogService;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.AsyncContext;

import org.json.JSONObject;
import org.slf4j.Logger;

@Singleton
public class LocalNotificationDispatcher implements Service, Notifiable {

    private final Mapper mapper = new Mapper();
    private final FileLibraryHash fileLibraryHash;
    private final RequestContext requestContext;
    private final Cache<Long, String> hashCache;
    /**
     * Initialized after mapper because field initializers run in declaration order; placing it
     * above mapper would hand JSONBuffer a null mapper.
     */
    private JSONBuffer buffer = createBuffer();

    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    @Inject
    public LocalNotificationDispatcher(FileLibraryHash fileLibraryHash, RequestContext requestContext, Configuration configuration) {
        this.fileLibraryHash = fileLibraryHash;
        this.requestContext = requestContext;
        if (ApplicationServiceProvider.isCloud()) {
            hashCache = null;
        } else {
            // Cloud mode keeps no cache and recomputes the hash on every check; otherwise the
            // cache has no size or expiry limit, so an entry stays until invalidate removes it.
            hashCache = CacheBuilder.newBuilder().build();
        }
    }

    public void invalidate(long id) {
        if (hashCache != null) {
            hashCache.invalidate(id);
        }
    }

    public JSONBuffer createBuffer() {
        return new JSONBuffer(mapper);
    }

    public boolean equalsCache(final long id, String clientHash) throws Exception {
        String serverHash;

        if (hashCache == null) {
            serverHash = fileLibraryHash.getHierarchyHash(id);
        } else {
            try {
                serverHash = hashCache.get(id, new Callable<String>() {

                    @Override
                    public String call() throws Exception {
                        String hierarchyHash = fileLibraryHash.getHierarchyHash(id);
                        // Throwing instead of returning null keeps missing items out of the cache;
                        // Guava wraps the exception in ExecutionException, which yields false
                        // below.
                        if (hierarchyHash == null) {
                            throw new Exception("Null hash.");
                        }
                        return hierarchyHash;
                    }
                });
            } catch (ExecutionException e) {
                return false;
            }
        }

        if (serverHash == null) {
            return false;
        }

        Logger logger = LogService.watcherLogger();

        if (logger.isDebugEnabled()) {
            logger.debug(String.format("User %s: checking hierarchy hash of item id=%d: server=%s - client=%s", requestContext.getCurrentUser().getUserName(), id, serverHash, clientHash));
        }

        return serverHash.equals(clientHash);
    }

    @Override
    public void signal(long id, final JSONObject message) {
        synchronized (this) {
            invalidate(id);

            buffer.buffer(id, message);
        }
    }

    private void flush() throws Exception {
        synchronized (this) {
            // An unmodified buffer is kept, so idle intervals send nothing.
            if (!buffer.isModified()) {
                return;
            }

            buffer.populate();

            // If populate throws, this line is skipped and the old buffer stays, so its contexts
            // are written again on the next run.
            buffer = createBuffer();
        }
    }

    @PostConstruct
    @Override
    public void init() {
        scheduler.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {
                // The catch keeps the schedule alive, since the executor does not run a periodic
                // task again after it throws.
                try {
                    flush(); // flush buffered content
                } catch (Exception ex) {
                    LogService.mainLogger().error("Error while emptying watcher buffer", ex);
                }
            }
        }, 10, 10, TimeUnit.SECONDS);

        scheduler.scheduleWithFixedDelay(new Runnable(){

			@Override
			public void run() {
                mapper.prune();
            }
        }, 1, 1, TimeUnit.HOURS);

        LogService.mainLogger().info("Watcher service started.");
    }

    @PreDestroy
    @Override
    public void shutdown() {
        mapper.clear();

        // shutdownNow interrupts a running flush and cancels both periodic tasks.
        scheduler.shutdownNow();

        LogService.mainLogger().info("Watcher service stopped.");
    }

    public synchronized void addConnection(AsyncContext context, List<Long> ids) {
        for (long id : ids) {
            mapper.addConnection(id, context);
        }
    }

}
