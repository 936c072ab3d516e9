/*
 * Serves the admin API calls for the file store and its search index: starting and watching a
 * reindex, index location and size, store statistics, estimating and running a purge of deleted
 * files and old versions, and the free-space watchdog limits. estimateSpace and purge share two
 * helpers: getDeleteTarget turns the remove flags into a target, and dateBeforeNow turns a
 * relative age into a UTC cutoff. The cutoff then goes to StoreStats or StorePurger. Their
 * maxVersions defaults differ: 1 for the estimate and 5 for the purge.
 */
package com.dorrinia.workspace.api.admin;

import com.dorrinia.workspace.ErrorCode;
import com.dorrinia.workspace.InvalidParametersException;
import com.dorrinia.workspace.WorkspaceServerException;
import com.dorrinia.workspace.api.APICall;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.filestore.FileStore;
import com.dorrinia.workspace.filestore.FileStoreFreeSpaceWatchDog;
import com.dorrinia.workspace.filestore.StoreStats;
import com.dorrinia.workspace.login.AdminRole;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.purge.StorePurger;
import com.dorrinia.workspace.search.Reindexer;

import java.io.File;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class responsible for handling the part of the API related to the file store.
 */
public class StoreHandler extends APIHandler {
    
    private final StorePurger storePurger;
    private final StoreStats storeStats;
    private final Reindexer reindexer;
    private final FileStore fileStore;
    
    @Inject
    public StoreHandler(StorePurger storePurger, StoreStats storeStats,
            Reindexer reindexer, FileStore fileStore) {
        this.storePurger = storePurger;
        this.storeStats = storeStats;
        this.reindexer = reindexer;
        this.fileStore = fileStore;
    }
    
    @APICall(method="Store.reindex", adminRole = AdminRole.FULL_ADMIN)
    public void reindex(JSONObject params)
            throws JSONException, WorkspaceServerException {
        // A false result from reindex is reported as INTERNAL_ERROR saying a reindex is already
        // running; a true result returns nothing.
        if (!reindexer.reindex()) {
            throw new WorkspaceServerException(
                    ErrorCode.INTERNAL_ERROR,
                    "Reindexing already in progress");
        }
    }

    @APICall(method="Store.getReindexProgress", adminRole = AdminRole.AUDITOR)
    public JSONObject getProgress(JSONObject params)
            throws JSONException, WorkspaceServerException {
        return new JSONObject()
                .put("status", reindexer.getStatus());
    }
    
    @APICall(method="Indexing.getStatus", adminRole = AdminRole.AUDITOR)
    public JSONObject getStatus(JSONObject params)
            throws JSONException, WorkspaceServerException {
        String indexPath;
        long indexSpace = 0;
        // With external search no local directory is measured, so indexSpace stays 0; otherwise it
        // is the index directory's total size in bytes as counted by FileUtils.sizeOfDirectory.
        if(configuration.isExternalSearch()) {
            indexPath = "external";
        } else {
            File indexDirectory = configuration.getIndexDirectory();
            indexPath = indexDirectory.getAbsolutePath();
            indexSpace = FileUtils.sizeOfDirectory(indexDirectory);
        }
        return new JSONObject()
                .put("path", indexPath)
                .put("indexSpace", indexSpace);
    }

    @APICall(method="Store.statistics", adminRole = AdminRole.AUDITOR)
    public JSONObject storeStatistics()
            throws JSONException, WorkspaceServerException {
        JSONArray resultArray = new JSONArray();
        // Each statistics row is an array whose positions 0 to 3 hold group, period, count and
        // size, in that order.
        for (Object[] line : storeStats.storeStats()) {
            JSONObject lineJson = new JSONObject();
            lineJson.put("group", line[0]);
            lineJson.put("period", line[1]);
            lineJson.put("count", line[2]);
            lineJson.put("size", line[3]);
            resultArray.put(lineJson);
        }
        return new JSONObject().put("stats", resultArray);
    }

    @APICall(method="Store.getPurgeProgress", adminRole = AdminRole.AUDITOR)
    public JSONObject gerbageStatus()
            throws WorkspaceServerException, JSONException {
        return new JSONObject()
                .put("status", storePurger.getStatus()
                .toJSON());
    }
    
    @APICall(method="Store.estimateSpace", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject estimateSpace(JSONObject params)
            throws  WorkspaceServerException, JSONException {
        // date is required and read as an age before now, not as a calendar date.
        Date fromDate = dateBeforeNow(params.getJSONObject("date"));
        int maxVersions = params.optInt("maxVersions", 1);
        StoreStats.Target target = getDeleteTarget(params
                .optJSONObject("remove"));
        // With no remove object or neither flag set, the estimate is 0 and StoreStats is not
        // queried.
        if (target == null){
            return new JSONObject().put("size", 0);
        }
        switch(target){
            case deletedFiles:
                return new JSONObject()
                        .put("size", storeStats.computeSpaceOfDeletedFiles(fromDate));
            case versions:
                return new JSONObject()
                        .put("size", storeStats.computeSpaceOfVersions(fromDate,
                        maxVersions));
            case deletedFilesAndVersions: {
                // Both parts are BigInteger, so the sum cannot overflow.
                BigInteger sum = storeStats.computeSpaceOfDeletedFiles(fromDate);
                sum = sum.add(storeStats.computeSpaceOfVersions(fromDate, maxVersions));
                return new JSONObject().put("size", sum);
            }
            default:
                throw new InvalidParametersException(
                        String.format("Unknown type %s", target));
        }
    }
    
    @APICall(method="Store.purge", adminRole = AdminRole.FULL_ADMIN)
    public JSONObject purge(JSONObject params)
            throws JSONException, WorkspaceServerException {
        Date dateStamp = dateBeforeNow(params.getJSONObject("date"));
        int maxVersions = params.optInt("maxVersions", 5);
        StoreStats.Target target = getDeleteTarget(params
                .optJSONObject("remove"));
        // A missing or all-false remove object ends the call with success true, with nothing
        // purged or logged.
        if (target == null) {
            return new JSONObject().put("success", true);
        }
        // Start the removal
        StringBuilder startMsgBuilder = new StringBuilder();
        startMsgBuilder.append(String.format(
                "Started permanent removal of obsolete data"
                + " older than %s. Running in mode '%s'.",
                dateStamp.toString(),
                target));
        // The versions note is added only for targets that touch versions.
        if (target != StoreStats.Target.deletedFiles) {
            startMsgBuilder.append(String.format(" Keeping at least %d"
                    + " versions of every file.", maxVersions));
        }
        LogService.mainLogger().info(startMsgBuilder.toString());
        // The debug-log hint is appended after the main log line is written, so only the config
        // log copy carries it.
        startMsgBuilder.append(" Detailed information is available in"
                    + " debug log.");
        LogService.configLog(startMsgBuilder.toString());
        boolean removalResult;
        // Example: remove {deleted: true} with date {day: 30} gives deletedFiles and calls
        // purgeOldFiles with a cutoff 30 days before now; the returned boolean becomes success.
        switch(target){
            case deletedFiles:
                removalResult = storePurger.purgeOldFiles(dateStamp);
                break;
            case versions:
                removalResult = storePurger
                        .purgeOldVersions(dateStamp, maxVersions);
                break;
            case deletedFilesAndVersions:
                removalResult = storePurger.purgeOldFilesAndOldVersions(
                        dateStamp, maxVersions);
                break;
            default:
                throw new InvalidParametersException(String.format(
                        "Unknown removal mode: %s", target));
        }
        return new JSONObject().put("success", removalResult);
    }

    /**
     * Parses the "remove" value in API calls.
     * @param toRemove the "remove" value
     * @return a correct target or null if a correct value was not provided
     */
    private StoreStats.Target getDeleteTarget(JSONObject toRemove) {
        // Flags default to false when absent. Both true give deletedFilesAndVersions, one alone
        // gives its own target, and none gives null, which both callers treat as nothing to do.
        if (toRemove == null) {
            return null;
        }
        boolean deleted = toRemove.optBoolean("deleted", false);
        boolean versions = toRemove.optBoolean("versions", false);
        if (deleted && versions) {
            return StoreStats.Target.deletedFilesAndVersions;
        } else if (deleted) {
            return StoreStats.Target.deletedFiles;
        } else if (versions) {
            return StoreStats.Target.versions;
        } else {
            return null;
        }
        
    }
    
    /**
     * Reads and sums date data from a JSON object and gives back a Date object.
     * @param date the data as a JSON object
     * @return a Date object
     * @throws JSONException
     */
    private Date dateBeforeNow(JSONObject date) throws JSONException {
        // Starts from the current instant in a UTC calendar and subtracts each present field in
        // the order year, month, day, hour, minute. Calendar.add pins the day of month, so one
        // month back from the 31st lands on the last day of a shorter month. An empty object
        // yields now, and a negative value moves the cutoff forward.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.setTimeInMillis(System.currentTimeMillis());
        
        if (date.has("year")) {
            cal.add(Calendar.YEAR, -date.getInt("year"));
        }
        if (date.has("month")) {
            cal.add(Calendar.MONTH,-date.getInt("month"));
        }
        if (date.has("day")) {
            cal.add(Calendar.DAY_OF_MONTH, -date.getInt("day"));
        }
        if (date.has("hour")) {
            cal.add(Calendar.HOUR_OF_DAY, -date.getInt("hour"));
        }
        if (date.has("minute")) {
            cal.add(Calendar.MINUTE, -date.getInt("minute"));
        }
        return cal.getTime();
    }
    
    @APICall(method="Store.getStatus", adminRole = AdminRole.AUDITOR)
    public JSONObject getStatus()
            throws JSONException, WorkspaceServerException {
        JSONObject store = new JSONObject(fileStore.getFileStoreInfo());
        // Limits come from configuration, falling back to the watchdog defaults, and are parsed as
        // longs, so a non-numeric stored value throws NumberFormatException; notificationEmail has
        // no default.
        store.put("watchdogSoftLimit", Long.parseLong(configuration.getProperty(
                "Properties",
                "watchdogSoftLimit",
                FileStoreFreeSpaceWatchDog.WATCH_DOG_SOFT_LIMIT_DEFAULT)));
        store.put("watchdogHardLimit", Long.parseLong(configuration.getProperty(
                "Properties",
                "watchdogHardLimit",
                FileStoreFreeSpaceWatchDog.WATCH_DOG_HARD_LIMIT_DEFAULT)));
        store.put("notificationEmail", configuration.getProperty(
                "Properties",
                "notificationEmail"));
        JSONObject result = new JSONObject();
        result.put("store", store);
        return result;
    }

    @APICall(method="Store.set", adminRole = AdminRole.FULL_ADMIN)
    public void set(JSONObject jo)
            throws JSONException, WorkspaceServerException {
        JSONObject store = jo.getJSONObject("store");
        // Starts from the stored limits, so a request may send only one of them; the resulting
        // pair is then checked as a whole.
        long softLimit = Long.parseLong(configuration.getProperty(
                "Properties",
                "watchdogSoftLimit",
                FileStoreFreeSpaceWatchDog.WATCH_DOG_SOFT_LIMIT_DEFAULT));
        long hardLimit = Long.parseLong(configuration.getProperty(
                "Properties",
                "watchdogHardLimit",
                FileStoreFreeSpaceWatchDog.WATCH_DOG_HARD_LIMIT_DEFAULT));
        if(store.has("watchdogSoftLimit")) {
            softLimit = store.getLong("watchdogSoftLimit");
        }
        if(store.has("watchdogHardLimit")) {
            hardLimit = store.getLong("watchdogHardLimit");
        }
        // The soft limit must be strictly above the hard limit and both must be non-negative: soft
        // 10 with hard 5 passes, soft 5 with hard 5 fails. The check runs before any write, so a
        // rejected call changes nothing.
        if(softLimit<=hardLimit || softLimit < 0 || hardLimit < 0) {
            throw new InvalidParametersException();
        }
        // Both limits are written back even when only one was sent.
        configuration.setProperty("Properties",
                "watchdogSoftLimit",
                Long.toString(softLimit));
        configuration.setProperty("Properties",
                "watchdogHardLimit",
                Long.toString(hardLimit));
        // notificationEmail is stored as given, and only when the request includes it.
        if(store.has("notificationEmail")) {
            configuration.setProperty("Properties",
                    "notificationEmail",
                    store.getString("notificationEmail"));
        }
        LogService.configLog(String.format("Store Management settings changed: %s", store));
    }
    
}
