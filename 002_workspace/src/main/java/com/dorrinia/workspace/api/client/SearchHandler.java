package com.dorrinia.workspace.api.client;

import com.google.common.collect.ImmutableList;
import com.dorrinia.workspace.ActivityStory;
import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.search.MainQuery;
import com.dorrinia.workspace.search.NextSearchData;
import com.dorrinia.workspace.search.SearchResult;
import com.dorrinia.workspace.search.SearchService;
import com.dorrinia.workspace.search.SearchSession;
import com.dorrinia.workspace.search.TextAnalyzer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.inject.Inject;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.search.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search API.
 *
 */
public class SearchHandler extends APIHandler {

    private final SearchService searchService;

    /**
     * Initializes the handler.
     *
     * @param searchService the search service
     */
    @Inject
    public SearchHandler(final SearchService searchService) {
        this.searchService = searchService;
    }

    private JSONObject search(
            final int start,
            final int limit,
            final String queryString,
            final Set<Long> lastFoundItems,
            final Set<Long> spaces
    ) throws WorkspaceServerException, JSONException {

        // Copied into a sorted set so items found on earlier pages can be skipped without changing
        // the caller's set; the grown set is stored for the next page so a later page never
        // repeats an item.
        final Set<Long> alreadyFoundItems = new TreeSet<Long>(lastFoundItems);

        final JSONObject rv = new JSONObject();
        final JSONArray itemArray = new JSONArray();

        final Session session = database.getSession();

        long startTime = System.currentTimeMillis();

        // parse query string
        Query query;
        try {
            // A parse failure is reported as an invalid parameter, so a malformed query is a
            // client error and not a server error.
            query = new MainQuery(queryString);
            LogService.searchDebugLogger().debug("Search query: {}", query);
        } catch (ParseException ex) {
            throw new InvalidParametersException(String.format("Failed to parse search query: %s", queryString), ex);
        }

        long parseTime = System.currentTimeMillis();

        // build a set of items that share the same parent items specified in a "spaces" parameter
        final Set<Long> searchIn = new TreeSet<Long>();
        // A null spaces set means no space filter; ids that no longer load as items are silently
        // dropped, so a list of only stale ids behaves like no filter at all.
        if (spaces != null) {
            for (long spaceId : spaces) {
                Item space = (Item) session.get(Item.class, spaceId);
                if (space != null) {
                    searchIn.add(spaceId);
                    // Each space contributes itself plus all descendants, so the filter check
                    // below can match a result at any depth through the set.
                    searchIn.addAll(Item.getChildrenIdsRecursively(ImmutableList.of(space.getId()), false));
                }
            }
        }

        long subsetTime = System.currentTimeMillis();

        int testedCount = 0;
        int outCount = 0;
        int deniedCount = 0;
        int dupeCount = 0;

        // retrieve search results from Lucene (and close the search session!)
        SearchSession searchSession = ApplicationServiceProvider.getInstance(SearchSession.class);
        // The page is fetched from the stored Lucene row offset, not from a count of returned
        // items, because filtered, denied and duplicate hits are skipped and the two numbers drift
        // apart.
        searchSession.performQuery(query, start, limit);
        long resultSize = searchSession.getResultSize();
        LogService.searchDebugLogger().debug("Search results from Lucene: {}", resultSize);
        List<SearchResult> resultList = new ArrayList<SearchResult>(limit);

        long resultTime = System.currentTimeMillis();

        // take first n results for which the user has sufficient rights on the associated item and which lie within the selected spaces
        while (resultList.size() < limit && searchSession.hasNext()) {
            testedCount++;
            SearchResult searchResult = searchSession.next();

            if (searchResult == null) {
                continue;
            }

            // An empty searchIn skips the parent check entirely, which is why a missing or fully
            // stale space list searches everything.
            if (!searchIn.isEmpty() && !isResultChildOf(searchResult, searchIn)) {
                outCount++;
                continue;
            }

            Item resultItem = searchResult.getResultItem();
            if ((resultItem != null) && resultItem.isVisible()) {
                if (alreadyFoundItems.contains(resultItem.getId())) {
                     // two results may refer to the same item (e.g. activity story)
                    dupeCount++;
                    continue;
                }

                try {
                    itemAuthorizer.checkItemAuthorization(resultItem, Operation.READ);
                    alreadyFoundItems.add(resultItem.getId());
                    resultList.add(searchResult);
                } catch (WorkspaceServerException ex) {
                    // Any other error aborts the whole search; only these two codes are counted as
                    // denied and skipped.
                    if (!ex.getErrorCode().equals(ErrorCode.ITEM_NOT_FOUND) && !ex.getErrorCode().equals(ErrorCode.ACCESS_DENIED)) {
                        // `item not found` and `access denied` errors are ignored -- a result may be inaccessible,
                        // if a search index is not up do date (as it may still contain a removed item)
                        throw ex;
                    }

                    deniedCount++;
                }
            }
        }

        long checkTime = System.currentTimeMillis();

        // Read before close(); whether more hits exist and the next row offset must come from the
        // open session.
        boolean hasMore = searchSession.hasNext();
        int nextStart = (int) searchSession.getRowNumber();

        searchSession.close();

        Analyzer analyzer = new TextAnalyzer();

        // Highlighting runs only on the accepted page, after the session is closed, so its cost
        // does not grow with the number of rejected hits.
        for (SearchResult hit : resultList) {
            hit.addHighlighting(query, analyzer);
        }

        for (SearchResult hit : resultList) {
            JSONObject itemJSON = hit.toJSON();
            itemArray.put(itemJSON);
        }

        long endTime = System.currentTimeMillis();

        // logging
        final float ms = 1000f;
        LogService.activityLog(String.format(
                "User %s: searched for \"%s\" (finished in %.2f s)",
                getCurrentUser().getUserName(),
                queryString,
                (endTime - startTime) / ms
        ));

        LogService.searchDebugLogger().debug(String.format(
                "Search timing: parse=%.2f, subset=%.2f, result=%.2f, check=%.2f, highlight=%.2f, total=%.2f",
                (parseTime - startTime) / ms,
                (subsetTime - parseTime) / ms,
                (resultTime - subsetTime) / ms,
                (checkTime - resultTime) / ms,
                (endTime - checkTime) / ms,
                (endTime - startTime) / ms
        ));

        LogService.searchDebugLogger().debug(String.format(
                "Search counts: tested=%d, out=%d, denied=%d, dups=%d, result=%d, spaces=%d",
                 testedCount, outCount, deniedCount, dupeCount, itemArray.length(), searchIn.size()
        ));
        logChildCheckStats();

        // set next page ID for stored search parameters
        if (hasMore) {
            NextSearchData nsd = new NextSearchData(nextStart, alreadyFoundItems, queryString, spaces);
            String nextSearchId = searchService.setNextSearchData(nsd);
            rv.put("nextSearchId", nextSearchId);

            // if we are searching only for children of selected spaces, we need to estimate the total result count
            if (!searchIn.isEmpty()) {
                // Scales the Lucene total by the share of tested hits that were in the selected
                // spaces; with 200 hits, 40 tested and 10 out, the estimate becomes 200 * (1 -
                // 10/40) = 150. testedCount is at least 1 here, because hasMore means the loop
                // only ended once the page was full.
                resultSize = (long) (resultSize * (1.0f - ((float) outCount) / testedCount));
            }
        } else {
            // if this is the last page of results, the actual result set size is equal to
            // the number of accessible results returned in this page
            if (start == 0) {
                // Only a first page that is also the last one knows the exact count; later last
                // pages keep the Lucene total.
                resultSize = itemArray.length();
            }
        }

        rv.put("items", itemArray);
        rv.put("resultSize", resultSize);

        return rv;
    }

    /**
     * Per-handler counters for the child-check debug line; they are reset after each search by
     * logChildCheckStats.
     */
    private int checkCount = 0;
    private int activCount = 0;
    private int chainCount = 0;
    private int chainTotal = 0;
    private int queryCount = 0;
    /**
     * Must match the number of self-joins in the chain query, since the column names id1..id5 and
     * type1..type5 are built from it.
     */
    private static int CHAIN_QUERY_SIZE = 5;

    /**
     * Prepared once and reused; each query belongs to the session it was created from.
     */
    private SQLQuery cachedActivityQuery = null;
    private SQLQuery cachedChainQuery = null;

    private SQLQuery getActivityQuery() {
        if (cachedActivityQuery == null) {
            cachedActivityQuery = database.getSession().createSQLQuery("select i.id as id, i.type as type "
                    + "from {h-schema}activity_stories a join {h-schema}items i on i.id = a.owning_item where a.id = :aid");

            cachedActivityQuery.addScalar("id", StandardBasicTypes.LONG);
            cachedActivityQuery.addScalar("type", StandardBasicTypes.STRING);
        }

        return cachedActivityQuery;
    }

    private SQLQuery getChainQuery() {
        if (cachedChainQuery == null) {
            // Returns up to five ancestors of one item in a single round trip; a null id marks the
            // top of the hierarchy.
            cachedChainQuery = database.getSession().createSQLQuery(
                "select i1.id as id1, i1.type as type1, i2.id as id2, i2.type as type2, "
                +         "i3.id as id3, i3.type as type3, i4.id as id4, i4.type as type4, "
                +         "i5.id as id5, i5.type as type5 "
                + "from {h-schema}items i "
                + "left join {h-schema}items i1 on i1.id = i.pid "
                + "left join {h-schema}items i2 on i2.id = i1.pid "
                + "left join {h-schema}items i3 on i3.id = i2.pid "
                + "left join {h-schema}items i4 on i4.id = i3.pid "
                + "left join {h-schema}items i5 on i5.id = i4.pid "
                + "where i.id = :iid");

            for (int i = 0; i < CHAIN_QUERY_SIZE; ++i) {
                cachedChainQuery.addScalar("id" + (i + 1), StandardBasicTypes.LONG);
                cachedChainQuery.addScalar("type" + (i + 1), StandardBasicTypes.STRING);
            }
        }

        return cachedChainQuery;
    }

    /**
     * Decides whether a hit lies in the selected spaces. It resolves the hit to an item, then
     * walks the parent chain up to the nearest Space or Page and checks only that one against
     * parentSet.
     */
    private boolean isResultChildOf(SearchResult result, Set<Long> parentSet) {
        // this is an optimised method to check whether the result should be included
        // when a search batch proceeds with space filter enabled

        checkCount++;
        String resultType = null;
        Long resultId;

        // first find an associated item and its ID
        Class resultClass = result.getResultClass();
        if (resultClass.equals(Item.class)) {
            // in case of an item, just use its ID
            resultId = result.getResultId();
        } else if (resultClass.equals(ActivityStory.class)) {
            // in case of an activity story, find an owning item ID
            SQLQuery activityQuery = getActivityQuery();
            activityQuery.setLong("aid", result.getResultId());
            Object[] aQueryResult = (Object[]) activityQuery.uniqueResult();

            if (aQueryResult == null) {
                // invalid
                return false;
            }

            // For an activity story, the owning item's type is kept so a Space or Page owner can
            // be decided without walking its parents.
            resultId = (Long) aQueryResult[0];
            resultType = (String) aQueryResult[1];
            activCount++;
        } else {
            // other types are always invalid
            return false;
        }

        if (resultId == null) {
            // no item for given search result, must not be included
            return false;
        }

        if (parentSet.contains(resultId)) {
            // item itself is on the list, include it
            return true;
        }

        // An activity of a Space or Page that is itself not listed is excluded, even when an
        // ancestor space is listed.
        if (resultType != null && (resultType.equals("Space") || resultType.equals("Page"))) {
            // special case: activity of a space or page that is not on the list itself
            return false;
        }

        chainCount++;
        SQLQuery chainQuery = getChainQuery();

        Object[] queryResult = null;
        // Starting at the batch size forces a query on the first pass through the loop.
        int queryIndex = CHAIN_QUERY_SIZE;
        Long currentId = resultId;
        Long owningId = null;

        while (true) {
            // if we run out of queried items, query the database again for more IDs, based on the previous pid value
            if (queryIndex >= CHAIN_QUERY_SIZE) {
                queryCount++;
                // The next batch starts from the last id read, which is the topmost ancestor of
                // the previous batch, so its parent is the first new column.
                chainQuery.setLong("iid", currentId);
                queryResult = (Object[]) chainQuery.uniqueResult();
                queryIndex = 0;
                if (queryResult == null) {
                    // item not found, the result is not a child of anything
                    return false;
                }
            }

            // advance the query result index to the next ID
            currentId = (Long) queryResult[queryIndex * 2];
            String currentType = (String) queryResult[queryIndex * 2 + 1];
            queryIndex++;
            chainTotal++;

            // A null id ends the chain with owningId still null, so an item with no Space or Page
            // ancestor is excluded.
            if (currentId != null) {
                if (!"Space".equals(currentType) && !"Page".equals(currentType)) {
                    // not a space or page yet, keep going upwards through the hierarchy
                    continue;
                }

                // the nearest owning space or page has been found
                owningId = currentId;
            }

            // if there is no more ID, the result is not a child of anything;
            // otherwise it is included only if its owning space or page is on the list
            return owningId != null && parentSet.contains(owningId);
        }
    }

    private void logChildCheckStats() {
        // The average divides by chainCount without a guard; when no chain was walked, this is 0/0
        // and prints as NaN.
        LogService.searchDebugLogger().debug(String.format(
                "Child check: %d checks, %d activities, %d direct, %d chain queries, avg chain len=%.2f",
                checkCount, activCount, (checkCount - chainCount), queryCount, ((float) chainTotal) / chainCount
        ));

        checkCount = 0;
        activCount = 0;
        chainCount = 0;
        chainTotal = 0;
        queryCount = 0;
    }

    /**
     * Searches.
     *
     * @param params parameters
     *      nextSearchId    optional, value of 'nextSearchId' returned in previous call
     *      query           optional if nextSearchId set
     *      limit           optional
     *      spaceList       optional
     * @return  items
     */
    @APICall(method = "Search.run")
    public JSONObject searchMethod(JSONObject params) throws WorkspaceServerException, JSONException {

        JSONObject rv = new JSONObject();

        // The default page is 20 and requests are capped at 100; zero or negative values are not
        // raised.
        final int limit = Math.min(params.optInt("limit", 20), 100);

        String nextSearchId = params.optString("nextSearchId", null);

        if (nextSearchId != null) {
            try {
                NextSearchData nsd = searchService.getNextSearchData(nextSearchId);
                rv = search(nsd.getNextStart(), limit, nsd.getQueryString(), nsd.getFoundItems(), nsd.getSpaces());
            } catch (Exception e) {
                throw new InvalidParametersException("No search with given ID.", e);
            }
        } else {
            String queryString = params.getString("query");
            if (queryString == null || queryString.trim().length() == 0) {
                throw new InvalidParametersException("Query string cannot be empty.");
            }

            // A bare wildcard is rejected; any other query string is passed to the parser as is.
            if (queryString.trim().equals("*")) {
                throw new InvalidParametersException("Query string \"*\" is not allowed.");
            }

            Set<Long> spaces = null;
            JSONArray spaceList = params.optJSONArray("spaceList");

            // if spaces are specified, search them only
            if (spaceList != null) {
                spaces = new HashSet<Long>();
                for (int i = 0; i < spaceList.length(); ++i) {
                    spaces.add(spaceList.getLong(i));
                }
            }

            // A first search starts at row 0 with no previously found items.
            rv = search(0, limit, queryString, Collections.EMPTY_SET, spaces);
        }

        return rv;
    }
}
