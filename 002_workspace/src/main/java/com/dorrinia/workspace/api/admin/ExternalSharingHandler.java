/*
 * Lets administrators list and delete external sharings, each tied to an item and a share key. get
 * loads every ExternalSharing row through a Hibernate Criteria, sorts the list in memory with a
 * comparator built from the request's optional query.orderBy, and returns the rows as JSON with a
 * count. remove deletes sharings by id, first clearing the item's link to each one, and writes an
 * activity log entry per deletion. extractOrdering accepts at most one ordering criterion and
 * rejects any column it does not know.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ExternalSharing;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.Item;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.utils.ComparatorUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.collections.Transformer;
import org.hibernate.Criteria;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields of its own; database and getCurrentUser come from APIHandler.
 */
public class ExternalSharingHandler extends APIHandler{


    @APICall(method = "ExternalSharing.get", adminRole = AdminRole.AUDITOR)
    public JSONObject get(JSONObject params) throws WorkspaceServerException, JSONException {
        JSONArray list = new JSONArray();
        
        Criteria criteria = database.getSession().createCriteria(ExternalSharing.class);
        // Every row is loaded, with no filtering or paging, so totalItems below is the full count.
        List<ExternalSharing> externalSharings = criteria.list();
        // null means no ordering was requested, and the list keeps the order the query returned.
        Comparator c = extractOrdering(params);
        if (c != null) {
            Collections.sort(externalSharings, c);
        }
        
        for (ExternalSharing externalSharing: externalSharings) {
            list.put(externalSharing.toJson());
        }

        JSONObject rv = new JSONObject();
        rv.put("list", list);
        rv.put("totalItems", list.length());
        
        return rv;
    }
    
    @APICall(method = "ExternalSharing.remove", adminRole = AdminRole.FULL_ADMIN)
    public void remove(JSONObject params) throws WorkspaceServerException, JSONException {
        JSONArray list = params.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            // getLong throws JSONException for an entry that is not a number.
            long id = list.getLong(i);
            ExternalSharing externalSharing = (ExternalSharing) database.getSession().get(ExternalSharing.class, id);
            // Ids with no matching row are skipped without error.
            if (externalSharing == null) {
                continue;
            }
            Item item = externalSharing.getItem();
            // The share key is read before the delete so the log entry can still name it.
            String shareKey = externalSharing.getShareKey();
            // The item's link is cleared before the delete, so the item no longer points at the
            // removed row.
            item.setExternalSharing(null);
            database.getSession().delete(externalSharing);
            LogService.activityLog(String.format("removed (as admin) external sharing for %s, key=%s", Item.infoString(item), shareKey));
        }
    }

    private Comparator extractOrdering(JSONObject params) throws WorkspaceServerException, JSONException {
        // The opt methods yield null when the key is absent, which means no ordering.
        JSONObject query = params.optJSONObject("query");
        if (query == null) {
            return null;
        }
        JSONArray orderBy = query.optJSONArray("orderBy");
        if (orderBy == null) {
            return null;
        }
        // An empty orderBy passes this check, and getJSONObject(0) then throws JSONException.
        if (orderBy.length() > 1) {
            throw new InvalidParametersException(String.format("orderBy: only one criterion is supported, got %d", orderBy.length()));
        }
        JSONObject orderSpec = orderBy.getJSONObject(0);
        String columnName = orderSpec.getString("columnName");
        // The direction is passed unchanged to ComparatorUtils.
        int direction = orderSpec.getInt("direction");
        
        // String columns are compared with the current administrator's language rules.
        String language = getCurrentUser().getAdminLanguage();
        if ("item".equalsIgnoreCase(columnName)) {
            // For "item" the transformer turns the value into the Item's name, so items sort by
            // localized name.
            return ComparatorUtils.createLocalizedStringComparator(columnName, new Transformer() {
                @Override
                public Object transform(Object o) {
                    return ((Item)o).getName();
                }
            }, direction, language);
        } else if ("createdBy".equalsIgnoreCase(columnName)) {
            // For "createdBy" the transformer turns the value into the User's name.
            return ComparatorUtils.createLocalizedStringComparator(columnName, new Transformer() {
                @Override
                public Object transform(Object o) {
                    return ((User)o).getName();
                }
            }, direction, language);
        } else if ("id".equalsIgnoreCase(columnName)
                || "createdTime".equalsIgnoreCase(columnName)
                || "lastAccessTime".equalsIgnoreCase(columnName)
                || "role".equalsIgnoreCase(columnName)
                || "shareKey".equalsIgnoreCase(columnName)
                || "password".equalsIgnoreCase(columnName)) {
            // The column check ignores case, but columnName is passed on exactly as sent.
            return ComparatorUtils.createPropertyComparator(columnName, direction);
        } else {
            // Any other column is refused rather than ignored.
            throw new InvalidParametersException(String.format("orderBy: unsupported sorting column %s", columnName));
        }
    }
}
