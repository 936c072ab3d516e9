package com.dorrinia.workspace.search;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.logs.LogService;

import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.Highlighter;
import org.apache.lucene.search.highlight.NullFragmenter;
import org.apache.lucene.search.highlight.QueryScorer;
import org.apache.lucene.search.highlight.SimpleFragmenter;
import org.apache.lucene.search.highlight.SimpleHTMLEncoder;
import org.apache.lucene.search.highlight.SimpleHTMLFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class interconnects search result for given context (search results list)
 * and it may be used as value object for search result serialization.
 */
public class SearchResult {

	/**
	 * Upper bound on highlighted text fragments per result.
	 */
	private static final int MAX_NUM_FRAGMENTS = 3;

	private long id;

	private Class clazz;

	private float score;


	// reference to object itself
	Searchable result = null;

	// reference to the item representing the result
	Item resultItem = null;

	// reference to owning object
	Item owningItem = null;

	/* Highlighted content */
	private String highlightedName;

	/** 
	 * Highlighted fragments of the found content.
	 **/
	private String[] highlightedText;


	public SearchResult( final long id, final Class clazz, final float score ) {
		this.id = id;
		this.clazz = clazz;
		this.score = score;
	}


	/**
	 * Search score
	 * @return 
	 */
	public float getScore() {
		return score;
	}


	public long getResultId() {
		return id;
	}


	public Class getResultClass() {
		return clazz;
	}


	/**
	 * Get object found by search pointed by this object.
	 *
	 * @return
	 */
	public Searchable getResult() {
		if( result == null ) {
			// Loaded lazily once from the database session; it stays null if the row is gone, and
			// later calls then query again.
			result = (Searchable) ApplicationServiceProvider.getDatabase().getSession().get( clazz, id );
		}
		return result;
	}


	/**
	 * Get found item or versions parent item
	 * @return
	 */
	public Item getResultItem() {
		// Cached after the first non-null lookup; it stays null when the found object can't be
		// loaded.
		if( resultItem == null && getResult() != null ) {
			resultItem = getResult().getSearchResultItem();
		}
		return resultItem;
	}


	/**
	 * Get the item owning this search result. Either item itself or item owning the version.
	 * @return 
	 */
	public Item getOwningItem() {
		if( owningItem == null && getResult() != null ) {
			owningItem = getResult().getSearchOwningItem();
		}
		return owningItem;
	}


	public JSONObject toJSON() throws JSONException, WorkspaceServerException {
		// Fails with a NullPointerException when the result item can't be resolved, so callers
		// should drop such results first.
		JSONObject itemJSON = getResultItem().toJSON();
		itemJSON.put( "score", score );

		// add also parent hierarchy information for item
		// TODO: consider eliminating this to improve performance
		List<Item> chain = getResultItem().getChain( true );
		JSONArray itemChain = new JSONArray();
		for( Item chainItem : chain ) {
			itemChain.put( chainItem.toSimpleJSON() );
		}
		itemJSON.put( "chain", itemChain );

		itemJSON.put( "highlightedName", highlightedName );
		// Either field may be null when highlighting found no match or failed.
		itemJSON.put( "highlightedText", highlightedText );
		return itemJSON;
	}


	/**
	 * Adds highlighting for result name and content.
	 * The result name is highlighted when the search term matches for name field.
	 * When no content matches and the found object is an item other than the result item,
	 * its name is highlighted as the content.
	 *
	 * @param query	original query for highlight
	 */
	public synchronized void addHighlighting( final Query query, final Analyzer analyzer ) {

		// prepare name highlighter
		Highlighter nameHighlighter = new Highlighter( new SimpleHTMLFormatter( "<span class=\"k-highlight\">", "</span>" ), new QueryScorer( query, Searchable.FN_NAME ) );
		nameHighlighter.setEncoder( new SimpleHTMLEncoder() );
		// NullFragmenter keeps the whole name as one fragment, so the name is never cut.
		nameHighlighter.setTextFragmenter( new NullFragmenter() );

		// prepare text highlighter.
		Highlighter contentHighlighter = new Highlighter( new SimpleHTMLFormatter( "<span class=\"k-highlight\">", "</span>" ), new QueryScorer( query, Searchable.FN_TEXT ) );
		contentHighlighter.setEncoder( new SimpleHTMLEncoder() );
		contentHighlighter.setTextFragmenter( new SimpleFragmenter() );
		// Analyzes no more text than was indexed, so highlights match indexed content.
		contentHighlighter.setMaxDocCharsToAnalyze( Searchable.MAX_CHARS_TO_INDEX );

		// Assumes the object still exists; if it doesn't, the NullPointerException is caught and
		// logged below.
		Searchable foundResult = getResult();

		// highlight name
		try {
			// fetch name string from the database OR cache
			String itemName = foundResult.getIndexedNameForHighlight();
			if( itemName != null ) {
				highlightedName = nameHighlighter.getBestFragment( analyzer, Searchable.FN_NAME, itemName );
			}
		}
		catch( Exception ex ) {
			LogService.mainLogger().error( "Search result highlighting failed", ex );
		}

		// highlight text
		try {
			String indexedText = foundResult.getIndexedTextForHighlight();
			if( indexedText != null ) {
				highlightedText = contentHighlighter.getBestFragments( analyzer, Searchable.FN_TEXT, indexedText, MAX_NUM_FRAGMENTS );
			}

			// highlight the name of the object when there is not found any other content
			// the name may match due to prefix match however the term may not be contained in matched part of the name
			// so use of highlight would return null.
			if( highlightedText == null && !foundResult.equals( this.getResultItem() ) && foundResult instanceof Item ) {
				Item item = (Item) foundResult;
				String foundName = item.getName();
				if( foundName != null ) {
					highlightedText = nameHighlighter.getBestFragments( analyzer, Searchable.FN_NAME, foundName, MAX_NUM_FRAGMENTS );
				}
			}

		}
		catch( Exception ex ) {
			LogService.mainLogger().error( "Search result highlighting failed", ex );
		}
	}


}
