/*
 * Sends one Hibernate Search work to the Solr server. Each document gets a key built from the
 * index name and the entity id; in multitenant mode, the tenant's search id is prefixed and also
 * stored in a separate field. Add and update send the document's fields as strings. Delete removes
 * by key, and purge-all deletes by a key-prefix query. Solr and I/O errors are logged rather than
 * thrown.
 */
package com.dorrinia.workspace.search.solr;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.TenantRunnable;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Fieldable;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrInputDocument;
import org.hibernate.search.backend.AddLuceneWork;
import org.hibernate.search.backend.DeleteLuceneWork;
import org.hibernate.search.backend.FlushLuceneWork;
import org.hibernate.search.backend.IndexingMonitor;
import org.hibernate.search.backend.LuceneWork;
import org.hibernate.search.backend.OptimizeLuceneWork;
import org.hibernate.search.backend.PurgeAllLuceneWork;
import org.hibernate.search.backend.UpdateLuceneWork;

/**
 * This class sends add/update/delete requests for a single work to the Solr server
 */
public class SolrBackendWorkerTask extends TenantRunnable {
	/**
	 * Solr field that holds the key built by the solrIdFromWork methods; purge-all queries match
	 * on it.
	 */
	public static final String SOLR_UNIQUE_KEY_NAME = "_unique_key";
	/**
	 * Solr field that holds the tenant's search id in multitenant mode.
	 */
	public static final String SOLR_TENANT_ID_NAME = "_tenant_id";
	/**
	 * Passed as commitWithin to every add and delete, so changes are committed by Solr within this
	 * delay without an explicit commit call.
	 */
	public static final int SOLR_COMMIT_WITHIN_MS = 10000; // 10 sec

	private final IndexingMonitor monitor;
	private final SolrServer server;
	private final String indexName;
	private final LuceneWork work;
	private final boolean multitenant;
	private final TenantStorage tenantStorage;

	/**
	 * The services are looked up when the task is built, on the submitting thread, not when it
	 * runs.
	 */
	SolrBackendWorkerTask(IndexingMonitor monitor, String indexName, LuceneWork work) {
		this.monitor = monitor;
		this.server = ApplicationServiceProvider.getInstance(SolrServer.class);
		this.indexName = indexName;
		this.work = work;
		this.multitenant = ApplicationServiceProvider.getInstance(Configuration.class).isMultitenant();
		this.tenantStorage = ApplicationServiceProvider.getInstance(TenantStorage.class);
	}

	@Override
	public void tenantAwareRun() {
		String tenantId = null;
		String solrId = null;
		
		if (multitenant) {
			// The tenant is read when the task runs, from whatever tenant is current on the worker
			// thread.
			tenantId = tenantStorage.getCurrent().getSearchId();
			solrId = solrIdFromWorkMultitenant(work, tenantId);
		} else {
			solrId = solrIdFromWorkSingletenant(work);			
		}
		
		LogService.searchDebugLogger().debug("SolrBackend: indexing {} ({})", solrId, work.getClass());

		try {
			// An update is handled exactly like an add: a full document is sent under the same
			// solrId.
			if (work instanceof AddLuceneWork || work instanceof UpdateLuceneWork) {
				if (multitenant) {
					addOrUpdateDocumentMultitenant(solrId, tenantId, work.getDocument());					
				} else {
					addOrUpdateDocumentSingletenant(solrId, work.getDocument());
				}
			} else if (work instanceof DeleteLuceneWork) {
				server.deleteById(solrId, SOLR_COMMIT_WITHIN_MS);
			} else if (work instanceof PurgeAllLuceneWork) {
				String queryString;
				if (multitenant) {
					// Example: tenant t1 and index Note give _unique_key:t1-Note-*, which deletes
					// that index's documents for that tenant only; the single-tenant form is
					// _unique_key:Note-*.
					queryString = String.format("%s:%s-%s-*", SOLR_UNIQUE_KEY_NAME, tenantId, indexName);
				} else {
					queryString = String.format("%s:%s-*", SOLR_UNIQUE_KEY_NAME, indexName);
				}
				
				LogService.searchDebugLogger().debug("PurgeAllLuceneWork query: {}", queryString);
				server.deleteByQuery(queryString, SOLR_COMMIT_WITHIN_MS);
			} else if (work instanceof OptimizeLuceneWork) {
				server.optimize();
			} else if (work instanceof FlushLuceneWork) {
				// no operation
			} else {
				LogService.warningLogger().warn(String.format("SolrBackend: Unknown LuceneWork: %s", work.getClass()));
			}
		} catch (SolrServerException e) {
			LogService.errorLogger().error(String.format("SolrBackend: Exception during indexing %s (%s)", solrId, work.getClass()), e);
		} catch (IOException e) {
			LogService.errorLogger().error("SolrBackend: Exception during indexing ", e);
		}
	}

	// This forms the unique identifier in Solr index
	private String solrIdFromWorkMultitenant(LuceneWork work, String tenantId) {
		// Example: tenant t1, index Note and entity id 42 give t1-Note-42; the single-tenant form
		// below gives Note-42.
		return tenantId + "-" + indexName + "-" + work.getIdInString();
	}

	private String solrIdFromWorkSingletenant(LuceneWork work) {
		return indexName + "-" + work.getIdInString();
	}
	
	
	private void addOrUpdateDocument(SolrInputDocument sid, String solrId, Document document) throws SolrServerException, IOException {
		// The key field is always added, so it is not counted toward numFields.
		sid.addField(SOLR_UNIQUE_KEY_NAME, solrId);

		int numFields = 0;
		for (Fieldable field : document.getFields()) {
			// TODO: handle the null field value when possible
			sid.addField(field.name(), field.stringValue());
			// TODO: remove constants
			if (!"_hibernate_class".equals(field.name()) && !"id".equals(field.name())) {
				// Counts fields other than _hibernate_class and id. Example: a document holding
				// only those two fields leaves numFields at 0, so nothing is sent to Solr.
				numFields++;
			}
		}

		// a document is added to Solr only if it contains more than the hibernate class and "id" fields
		// these fields are passed to some enqueued documents
		if (numFields > 0) {
			server.add(sid, SOLR_COMMIT_WITHIN_MS);
		}

		// The monitor counts one added document even when numFields is 0 and nothing was sent.
		if (monitor != null) {
			monitor.documentsAdded(1);
		}		
	}
	
	private void addOrUpdateDocumentMultitenant(String solrId, String tenantId, Document document) throws SolrServerException, IOException {
		// A fresh document per call, so the tenant field is added before the shared method adds
		// the key and the entity fields.
		SolrInputDocument sid = new SolrInputDocument();

		// the tenant id is stored with the document
		sid.addField(SOLR_TENANT_ID_NAME, tenantId);
		
		addOrUpdateDocument(sid, solrId, document);
	}
	
	private void addOrUpdateDocumentSingletenant(String solrId, Document document) throws SolrServerException, IOException {
		SolrInputDocument sid = new SolrInputDocument();
		addOrUpdateDocument(sid, solrId, document);
	}	
}
