package com.dorrinia.workspace.search;

import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

/**
 * Main query is built as a boolean query that contains the query string from user as a required clause
 *
 */
public class MainQuery extends BooleanQuery
{
    private static final String TRUE_STRING = Boolean.toString(true);
    private String queryString;
    /**
     * Every unqualified term is searched in all these fields.
     */
    private static final String[] searchedFields =
    {
        "name", "text", "title", "author", "filename", "ext", "fileorfoldername", "id"
    };
    /**
     * Boosts weight matches per field, for example a name match 4.0 and a fileorfoldername match
     * 0.01; fields not listed keep the default weight.
     */
    private static final Map fieldsAnalyzedBoosts = new HashMap();

    static
    {
        fieldsAnalyzedBoosts.put("id", 3.0f);
        fieldsAnalyzedBoosts.put("name", 4.0f);
        fieldsAnalyzedBoosts.put("title", 1.1f);
        fieldsAnalyzedBoosts.put("fileorfoldername", 0.01f);
    }
    
    private MainQuery()
    {
    }

    private MainQuery(boolean disableCoord) {
    }
    
    
    /**
     * Creates query from a user query string
     * @param queryString
     * @throws ParseException 
     */
    public MainQuery(String queryString) throws ParseException
    {
        //Construct valid query
        this.queryString = queryString;

        Analyzer analyzer = new TextAnalyzer();
        PrefixQueryParser queryParser = new PrefixQueryParser(analyzer, searchedFields, fieldsAnalyzedBoosts);
        Query basicQuery = queryParser.parse(queryString);
        
        // The parsed user query is a required clause, so a document must match it to be returned.
        add(basicQuery, BooleanClause.Occur.MUST);
    }

    public String getQueryString()
    {
        return queryString;

    }
}
