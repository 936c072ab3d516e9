/*
 * Runs Lucene queries against a Solr server and returns hits one by one as SearchResult objects.
 * performQuery turns the query into a Solr query string, adds a tenant filter in multitenant mode,
 * fetches the first page and sets the cursor to the page start. hasNext and next keep an absolute
 * cursor, compare it to the current page and fetch the following page from the same SolrQuery when
 * the page runs out. next returns null when a refetch comes back empty or a document cannot be
 * turned into a result. getResultSize, hasNext and next assume performQuery has already run.
 */
package com.dorrinia.workspace.search;

import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.multitenancy.TenantStorage;

import javax.inject.Inject;

import org.apache.lucene.search.Query;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;

public class SolrSearchSession implements SearchSession {

	private Configuration configuration;

	private TenantStorage tenantStorage;

	private SolrServer server;

	private SolrQuery solrQuery;

	private SolrDocumentList solrDocumentList;
	
	private String queryString;

	/**
	 * Absolute position in the whole result list; its distance from the page start is the index
	 * within the current page.
	 */
	long currentIndex = 0;

	@Inject
	public SolrSearchSession( Configuration configuration, SolrServer solrServer, TenantStorage tenantStorage ) {
		this.configuration = configuration;
		this.server = solrServer;
		this.tenantStorage = tenantStorage;
	}
	
	private void setDebugOptions() {
		solrQuery.setParam("indent", "on");
	}
	
	@Override
	public SearchSession performQuery( Query query, int start, int limit ) throws WorkspaceServerException {
		queryString = query.toString();
		// The Lucene query's toString form is sent as the Solr query text.
		solrQuery = new SolrQuery( queryString );
		if ( configuration.isMultitenant() ) {
			String tenantId = tenantStorage.getCurrent().getSearchId();
			// Limits hits to the current tenant's documents via the _tenant_id field.
			solrQuery.addFilterQuery( "_tenant_id:" + tenantId );
		}

		solrQuery.setStart( start );
		// Page size is twice the limit; each later page fetched in next reuses this row count.
		solrQuery.setRows( limit * 2 ); // TODO deleted items in result
		solrQuery.setIncludeScore( true );
		fetchResults();
		
		currentIndex = solrDocumentList.getStart();

		return this;
	}


	@Override
	public long getResultSize() {
		assert  null != solrDocumentList : "getResultSize() called without an active query";
		return solrDocumentList.getNumFound();
	}


	@Override
	public boolean hasNext() {
		assert  null != solrDocumentList : "hasNext() called without an active query";
		long relativeIndex = currentIndex - solrDocumentList.getStart();
		// Also true when the cursor sits exactly at the end of a full page (e.g. 20 rows fetched,
		// index 20), since another page may exist; next then fetches it.
		return relativeIndex < solrDocumentList.size() || relativeIndex == solrQuery.getRows();
	}


	@Override
	public SearchResult next() throws WorkspaceServerException {
		assert  null != solrDocumentList : "next() called without an active query";

		long relativeIndex = currentIndex - solrDocumentList.getStart();
		// Page exhausted: fetch again starting at the absolute cursor and continue from the first
		// document of the new page.
		if ( relativeIndex >= solrDocumentList.size() ) {
			solrQuery.setStart( (int) currentIndex );
			fetchResults();
			relativeIndex = 0;

			if ( solrDocumentList.size() <= 0 ) {
				return null;
			}
		}

		SolrDocument solrDocument = solrDocumentList.get( (int) relativeIndex );

		try {
			// The id field is parsed from a string to a long, the class is loaded by its stored
			// name and the score comes back as a Float.
			return new SearchResult( Long.valueOf( (String) solrDocument.getFieldValue( "id" ) ), Class.forName( (String) solrDocument.getFieldValue( "_hibernate_class" ) ), (Float) solrDocument.getFieldValue( "score" ) );
		} catch ( ClassNotFoundException e ) {
			LogService.errorLogger().error( "External search returned unknown class in result", e );
			return null;
		} catch ( ClassCastException e ) {
			LogService.errorLogger().error( "External search returned corrupted result", e );
			return null;
		} finally {
			// Runs on every return path, so a document that fails conversion is still skipped on
			// the next call.
			currentIndex += 1;
		}
	}

	@Override
	public void close() {
		//TODO: connection needed to be open by some query on result iterator and closed in the close func (if needed)
	}

	@Override
	public long getRowNumber() {
		return currentIndex;
	}

	private void fetchResults() throws WorkspaceServerException {
		try {
			QueryResponse solrResponse = server.query( solrQuery );
			solrDocumentList = solrResponse.getResults();
		} catch ( SolrServerException e ) {
			// Solr failures surface as an internal server error for callers.
			throw new WorkspaceServerException( ErrorCode.INTERNAL_ERROR, "External search failed", e );
		}
	}
}
