/*
 * Runs on the single queue thread and handles one batch of index work. Each work is wrapped in a
 * SolrBackendWorkerTask and submitted to the shared worker pool. The task then waits for all of
 * them, which stops the next batch from starting early.
 */
package com.dorrinia.workspace.search.solr;

import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.TenantRunnable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.hibernate.search.backend.IndexingMonitor;
import org.hibernate.search.backend.LuceneWork;

/**
 * This class is designed for separation and submitting SolrBackendWorkerTasks
 */

public class SolrBackendQueueTask extends TenantRunnable {
	
	ExecutorService workersExecutor;
	IndexingMonitor monitor;
	String indexName;
	List<LuceneWork> workList;
	
	SolrBackendQueueTask(ExecutorService workersExecutor, IndexingMonitor monitor, String indexName, List<LuceneWork> workList) {
		this.workersExecutor = workersExecutor;
		this.monitor = monitor;
		this.indexName = indexName;
		this.workList = workList;
	}
	
	@Override
	public void tenantAwareRun() {
		// Every work is submitted before any is awaited, so the works of one batch run in parallel
		// up to the worker pool size.
		ArrayList<Future> submittedTasks = new ArrayList<Future>();
		for (LuceneWork work : workList) {
			Runnable task = new SolrBackendWorkerTask(monitor, indexName, work);
			submittedTasks.add(workersExecutor.submit(task));
		}

		// this executor is used only for synchronization purpose, so we must wait
		for (Future future : submittedTasks) {
			try {
				// Failures are logged and swallowed, so one failing work does not stop the wait
				// for the remaining ones.
				future.get();
			} catch (InterruptedException e) {
				LogService.warningLogger().warn("SolrBackend: interrupted while waiting for task ", e);
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				LogService.warningLogger().warn("SolrBackend: execution exception while waiting for task ", e);
			}
		}		
	}
}
