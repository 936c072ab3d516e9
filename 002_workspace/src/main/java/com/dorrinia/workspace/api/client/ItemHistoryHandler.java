/*
 * Serves the Items.getHistory call. It gathers the requested item and, if asked, its descendants,
 * and keeps only those the current user may read. It then queries their History rows newest first
 * and paginates them in the database. The rows may pass through the shared filter list before
 * being re-sorted by time, cut to the limit and returned under "history".
 */
package com.dorrinia.workspace.api.client;

import com.dorrinia.workspace.History;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.Operation;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.itemhistoryfilters.Filter;
import com.dorrinia.workspace.itemhistoryfilters.UpdateFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemHistoryHandler extends APIHandler {

	/**
	 * Filters run in list order on each request unless the caller sends filter=false; the list is
	 * built once at class load and shared by all calls.
	 */
	private static final List<Filter> historyFilters = new ArrayList<Filter>();
	static {
		historyFilters.add(new UpdateFilter());
	}
       
        @APICall(method = "Items.getHistory")
        public JSONObject getItemHistory(JSONObject params)
                throws WorkspaceServerException, JSONException {
            // Only id is required, and a missing id makes getLong throw JSONException; start
            // defaults to 0, limit to 20 and filter to true.
            long itemId = params.getLong("id");
            boolean includeChildren = params.optBoolean("includeChildren", false);
            int start = params.optInt("start", 0);
            int limit = params.optInt("limit", 20);
            boolean filter = params.optBoolean("filter", true);
            Item item = itemAuthorizer.getItemWithAuthorization(itemId, Operation.READ);
            Set<Item> items = new HashSet<Item>();
            items.add(item);
            if (includeChildren) {
                // Descendants are added without their own check here; getItemsHistory checks read
                // access for each item in the set.
                items.addAll(item.getChildrenRecursive(false));
            }
            return new JSONObject().put("history", getItemsHistory(items, start, limit, filter));
        }
        private JSONArray getItemsHistory(Set<Item> items, int start, int limit, boolean filter) {
            JSONArray streamArray = new JSONArray();
            List<History> histories = new ArrayList<History>();
            Session session = database.getSession();
            
            Set<Item> authorizedItems = new HashSet<Item>();
            // Each item is checked separately, and any item that throws WorkspaceServerException
            // is left out, so the rest of a subtree is still returned; if none is readable, no
            // query runs and the result is empty.
            for (Iterator<Item> itemIter = items.iterator(); itemIter.hasNext();) {
                Item item = itemIter.next();
                try {
                    itemAuthorizer.checkItemAuthorization(item, Operation.READ);
                    authorizedItems.add(item);
                } catch (WorkspaceServerException e) {
                }
            }
            
            // history of the readable items, with some extra rows to spare for filtering
            if (authorizedItems.size() > 0) {
                Criteria historyCriteria = session.createCriteria(History.class);
                historyCriteria.add(Restrictions.in("owningItem", authorizedItems));
                historyCriteria.setFirstResult(start);
                // Paging happens in the database before filtering: start skips rows of the raw
                // history, and ten rows beyond limit are fetched so a filter can drop some and
                // still leave limit rows. Example: start=0, limit=20 fetches up to 30 rows.
                historyCriteria.setMaxResults(limit + 10);
                historyCriteria.addOrder(Order.desc("createdTime"));
                historyCriteria.addOrder(Order.desc("id"));
                histories.addAll(historyCriteria.list());
            }
            if (filter) {
                for (Filter historyFilter : historyFilters) {
                    historyFilter.filter(histories);
                }
            }
            // Sort the whole list of history items, newest first
            Collections.sort(histories, new Comparator<History>() {
                @Override
                public int compare(History hist1, History hist2) {
                    // Descending by createdTime; Collections.sort is stable, so rows with equal
                    // times keep the query's id-descending order.
                    return hist2.getCreatedTime().compareTo(hist1.getCreatedTime());
                }
            });

            // Trim the List to desired size
            histories = histories.subList(0, histories.size() > limit ? limit : histories.size());

            // Convert each history object to JSON
            for (History history : histories) {
                streamArray.put(history.toJSON());
            }
            
            return streamArray;
        }
}
