/*
 * Hands Hibernate Search index work to Solr through two thread pools. initialize must run first:
 * it creates a single-thread queue executor and a worker pool for the index. Each batch passed to
 * applyWork or applyStreamWork becomes one SolrBackendQueueTask on the queue thread. That task
 * fans the batch out to the worker pool and waits for all of it, so batches finish one at a time
 * in submission order while works inside a batch can run in parallel. close drains both pools.
 */
package com.dorrinia.workspace.search.solr;

import com.dorrinia.workspace.logs.LogService;

import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.hibernate.search.backend.BackendFactory;
import org.hibernate.search.backend.IndexingMonitor;
import org.hibernate.search.backend.LuceneWork;
import org.hibernate.search.backend.spi.BackendQueueProcessor;
import org.hibernate.search.indexes.impl.DirectoryBasedIndexManager;
import org.hibernate.search.spi.WorkerBuildContext;
import org.hibernate.search.util.configuration.impl.ConfigurationParseHelper;

/**
 * This class implements the BackendQueueProcessor interface and delegates the indexing to SolrBackendWorkerTasks
 */
public class SolrBackendQueueProcessor implements BackendQueueProcessor {
	/**
	 * Passed as the queue length to both executors created in initialize.
	 */
	public static final int SOLR_MAX_QUEUE_LENGTH = 1000;

	private String indexName;
	private ExecutorService queueingExecutor;
	private ExecutorService workersExecutor;
	/**
	 * Set from the backend's sync setting; when true, applyWork blocks until the whole batch has
	 * been handled by the workers.
	 */
	private boolean sync;
	
	@Override
	public void initialize(Properties props, WorkerBuildContext context, DirectoryBasedIndexManager indexManager) {
		indexName = indexManager.getIndexName();
		// The worker pool size comes from the worker.thread_pool.size property and defaults to 1,
		// in which case the works of a batch run one after another.
		int workerThreadPoolSize = ConfigurationParseHelper.getIntValue( props, "worker.thread_pool.size", 1 );
		// Exactly one thread, so a batch's queue task must finish before the next batch's task
		// starts.
		this.queueingExecutor = org.hibernate.search.batchindexing.impl.Executors.newFixedThreadPool(1, "Solr queue processor for index " + indexName, SOLR_MAX_QUEUE_LENGTH);
		this.workersExecutor = org.hibernate.search.batchindexing.impl.Executors.newFixedThreadPool(workerThreadPoolSize, "Solr worker executor for " + indexName, SOLR_MAX_QUEUE_LENGTH);
		this.sync = BackendFactory.isConfiguredAsSync(props);
		LogService.searchDebugLogger().debug("SolrBackend: initialized, index = {}", indexName);
	}

	@Override
	public void close() {
		// The queue executor is drained first because its pending tasks still submit works to
		// workersExecutor; shutting the worker pool first would leave those tasks nowhere to send
		// their works.
		flushCloseExecutor(queueingExecutor);
		flushCloseExecutor(workersExecutor);
	}

	/**
	 * Wraps the batch in one SolrBackendQueueTask. Failures are only logged, so callers never see
	 * an exception, even when they wait.
	 */
	private void submitWork(List<LuceneWork> workList, IndexingMonitor monitor, boolean wait) {
		Runnable task = new SolrBackendQueueTask(workersExecutor, monitor, indexName, workList);
		if (wait) {
			Future future = queueingExecutor.submit(task);
			try {
				future.get();
			} catch (InterruptedException e) {
				LogService.warningLogger().warn("SolrBackend: interrupted while waiting for task ", e);
			} catch (ExecutionException e) {
				LogService.warningLogger().warn("SolrBackend: execution exception while waiting for task ", e);
			}
		} else {
			queueingExecutor.execute(task);
		}
	}

	private void submitWork(LuceneWork work, IndexingMonitor monitor, boolean wait) {
		submitWork(Collections.singletonList(work), monitor, wait);
	}

	@Override
	public void applyWork(List<LuceneWork> workList, IndexingMonitor monitor) {
		submitWork(workList, monitor, sync);
	}

	@Override
	public void applyStreamWork(LuceneWork singleOperation, IndexingMonitor monitor) {
		// Stream work always waits, whatever the sync setting is.
		submitWork(singleOperation, monitor, true);
	}

	@Override
	public Lock getExclusiveWriteLock() {
		LogService.warningLogger().warn("SolrBackend: getExclusiveWriteLock called");
		// we share one thread (queuingExecutor), so this lock isn't necessary
		return new ReentrantLock();
	}

	/**
	 * Called when IndexManager design changes
	 */
	@Override
	public void indexMappingChanged() {
		LogService.searchDebugLogger().debug("SolrBackend: indexMappingChanged");
	}

	/**
	 * Blocks with no practical time limit until every task already submitted has finished. If the
	 * wait is interrupted, the executor may still be running, and the isTerminated check then
	 * reports this.
	 */
	private void flushCloseExecutor(ExecutorService executor) {
		executor.shutdown();
		try {
			// wait until all submitted tasks finish
			executor.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			LogService.warningLogger().warn("SolrBackend: interrupted while waiting for executor shutdown ", e);
			// restore the interrupted status
			Thread.currentThread().interrupt();
		}
		if (!executor.isTerminated()) {
			LogService.warningLogger().warn("SolrBackend: timeout while waiting for executor shutdown");
		}
	}
}
