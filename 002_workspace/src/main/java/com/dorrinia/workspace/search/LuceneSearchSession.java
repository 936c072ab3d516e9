/*
 * Runs a Lucene query through Hibernate Search over Item and ActivityStory entities and walks the
 * hits one at a time. performQuery must be called first: it sets up a projection, sorts by score
 * and then by index order, and opens a forward-only cursor. hasNext advances that cursor and next
 * reads the current row, so the two are called in pairs. close releases the cursor.
 */
package com.dorrinia.workspace.search;

import com.dorrinia.workspace.ActivityStory;
import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.logs.LogService;

import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.search.FullTextQuery;
import org.hibernate.search.FullTextSession;
import org.hibernate.search.Search;

/**
 * Implementation of search session using built-in Lucene search engine
 *
 */
public class LuceneSearchSession implements SearchSession
{

    private FullTextQuery fullTextQuery;
    /**
     * Null until performQuery and again after close; the assertions check this.
     */
    private ScrollableResults searchResults;

    @Override
    public SearchSession performQuery(final Query query, int start, int limit)
    {
        final FullTextSession fullTextSession = Search.getFullTextSession(ApplicationServiceProvider.getDatabase().getSession());
        fullTextQuery = fullTextSession.createFullTextQuery(query, Item.class, ActivityStory.class);
        // The array positions used in next follow this order: 0 score, 1 id, 2 class, 3 document,
        // 4 document number.
        fullTextQuery.setProjection(FullTextQuery.SCORE, FullTextQuery.ID, FullTextQuery.OBJECT_CLASS, FullTextQuery.DOCUMENT, FullTextQuery.DOCUMENT_ID);
        //Fetch only one object beyond the requested limit
        fullTextQuery.setFetchSize(limit + 1);
        // start is the zero-based offset of the first hit returned.
        fullTextQuery.setFirstResult(start);
        //Sort by score, then by document order
        fullTextQuery.setSort(new Sort(new SortField[]
        {
            SortField.FIELD_SCORE, SortField.FIELD_DOC
        }));

        searchResults = fullTextQuery.scroll(ScrollMode.FORWARD_ONLY);
        return this;
    }

    @Override
    public long getResultSize()
    {
        assert null != searchResults : "getResultSize() called without an active query";
        return fullTextQuery.getResultSize();
    }

    @Override
    public boolean hasNext()
    {
        assert null != searchResults : "hasNext() called without an active query";
        // Moves the cursor forward, so calling it twice without next skips a row.
        return searchResults.next();
    }

    @Override
    public SearchResult next()
    {
        assert null != searchResults : "next() called without an active query";
        Object[] result = searchResults.get();
        try
        {
            // An explanation is computed for every hit and is only logged at trace level.
            Explanation explain = fullTextQuery.explain((Integer) result[4]);
            LogService.searchDebugLogger().trace("Lucene explain: {}", explain);
            return new SearchResult((Long) result[1], (Class) result[2], (Float) result[0]);
        } catch (ClassCastException e)
        {
            LogService.errorLogger().error("Built-in search returned corrupted result");
            return null;
        }
    }

    @Override
    public void close()
    {
        searchResults.close();
        searchResults = null;
    }

    @Override
    public long getRowNumber()
    {
        return searchResults.getRowNumber();
    }

}
