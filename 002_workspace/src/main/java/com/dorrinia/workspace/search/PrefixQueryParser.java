/*
 * Parses user query text across several fields so that each plain term matches both the whole word
 * and words starting with it. Terms are joined with AND by default, and a term may start with a
 * wildcard.
 */
package com.dorrinia.workspace.search;

import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.MultiFieldQueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.util.Version;

public class PrefixQueryParser extends MultiFieldQueryParser
{
    

    public PrefixQueryParser(Analyzer analyzer, String[] searchedFields, Map fieldBoosts)
    {
        // Lucene 3.4 parsing rules apply, and the map's boosts multiply the score of matches in
        // the fields it names.
        super(Version.LUCENE_34, searchedFields, analyzer, fieldBoosts);
        init();    
    }

    public PrefixQueryParser(Analyzer analyzer, String[] searchedFields)
    {
        super(Version.LUCENE_34, searchedFields, analyzer);
        init();
    }

    
    private void init()
    {
        setAllowLeadingWildcard(true);
        setDefaultOperator(Operator.AND);        
    }
    
    @Override
    protected Query newTermQuery(Term term)
    {
        // Example: the term rep becomes an OR of the exact term rep, boosted by 4, and the prefix
        // query rep*, so report also matches while an exact rep ranks higher.
        Query termQuery = super.newTermQuery(term);
        termQuery.setBoost(4);
        Query prefixQuery = new PrefixQuery(term);
        BooleanQuery booleanQuery = new BooleanQuery();
        booleanQuery.add(termQuery, BooleanClause.Occur.SHOULD);
        booleanQuery.add(prefixQuery, BooleanClause.Occur.SHOULD);
        return booleanQuery;
    }
    
    
}
