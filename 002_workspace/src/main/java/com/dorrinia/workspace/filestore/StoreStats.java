/*
 * Reports disk usage of stored files using native SQL over items, files and file_data. ALL_FILES
 * labels each file row as current, old_versions or deleted and picks the timestamp that matters
 * for its group. STORE_STATS_QUERY, DELETED_SIZE_QUERY and SUM_ALL_QUERY wrap ALL_FILES, while
 * VERSION_QUERY joins the same tables directly. storeStats buckets rows by age, and the compute
 * methods return single byte sums, turning an empty result into zero. Each call builds its query
 * on the session from the injected Database and binds its parameters before running it.
 */
package com.dorrinia.workspace.filestore;

import com.dorrinia.workspace.Database;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.type.StandardBasicTypes;

@Singleton
public class StoreStats {
  	private Database database;

    // every file version with its group (current, old_versions, deleted) and relevant timestamp
    private static final String ALL_FILES =
            "    select" +
                    "      f.id as id," +
                    "      fd.size as size," +
                    "      case" +
                    "        when is_visible = 1 and i.file_id = f.id then 'current'" +
                    "        when is_visible = 1 then 'old_versions'" +
                    "        else 'deleted'" +
                    "      end as g," +
                    "      case" +
                    "        when is_visible = 0 then i.deleted_ts" +
                    "        else f.created_ts" +
                    "      end as ts," +
                    "      f.item_id as item_id," +
                    "      f.name as file_name" +
                    "    from {h-schema}items i" +
                    "      join {h-schema}files f on i.id = f.item_id" +
                    "      join {h-schema}file_data fd on f.file_data_id = fd.id";

    public enum Target {
        deletedFiles, versions, deletedFilesAndVersions
	}

    @Inject
    public StoreStats(Database database) {
        this.database = database;
    }

    /**
     * The CASE tests cutoffs from newest to oldest, so a row three days old matches week first and
     * never reaches month. Rows at or before the year cutoff, or with a null ts, fall into older.
     * Each output row is one (g, per) pair with its file count and byte total.
     */
    private static String STORE_STATS_QUERY =
            "select g, per, count(id) as cnt, sum(size) as size from (" +
                    "  select" +
                    "    id," +
                    "    size," +
                    "    g," +
                    "    case" +
                    "      when ts > :week then 'week'" +
                    "      when ts > :month then 'month'" +
                    "      when ts > :year then 'year'" +
                    "      else 'older'" +
                    "    end as per" +
                    "  from (" + ALL_FILES + "  ) as a" +
                    ") as b group by g, per";

    /**
     * Sums deleted files whose item was deleted at or before :ts, and also counts rows with no
     * deletion timestamp. Because of the grouping by g, no match yields zero rows rather than a
     * zero sum.
     */
    private static String DELETED_SIZE_QUERY =
        "select sum(size) as suma from (" +
        ALL_FILES +
        ") as a " +
        " where (ts <= :ts or ts is null) and g = 'deleted' group by g";

	/**
	 * Counts versions at least :version below the item's newest one. Example: an item with
	 * versions 1 to 5 and :version 2 gives 5 minus 2 = 3, so versions 1, 2 and 3 are summed,
	 * provided they were created by :ts and the item is visible.
	 */
	private static String VERSION_QUERY = "select SUM(fd.size) as suma from " +
			"{h-schema}files fi join {h-schema}file_data fd on fi.file_data_id = fd.id join {h-schema}items it on fi.item_id = it.id " +
			"where (fi.version <= (select max(f.version) - :version from {h-schema}files f where f.item_id=fi.item_id)) and fi.created_ts <= :ts and it.is_visible = 1";

    private static final String SUM_ALL_QUERY =
            "select SUM(size) as suma from (" +
                    ALL_FILES +
                    ") as a";

    /**
     * Returns rows of [g, per, cnt, size], typed by the addScalar calls, with one row per group
     * and age bucket present in the data.
     */
    public List<Object[]> storeStats() {
        Session session = database.getSession();
        SQLQuery query = session.createSQLQuery(STORE_STATS_QUERY);

        // initialize dates for queries
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        Date now = new Date();
        cal.setTime(now);
        cal.add(Calendar.WEEK_OF_YEAR, -1);
        Date weekAgo = cal.getTime();
        // Resetting the calendar to now before each subtraction keeps the cutoffs independent;
        // without it the month cutoff would land a week plus a month back.
        cal.setTime(now);
        cal.add(Calendar.MONTH, -1);
        Date monthAgo = cal.getTime();
        cal.setTime(now);
        cal.add(Calendar.YEAR, -1);
        Date yearAgo = cal.getTime();

        query.setTimestamp("week", weekAgo);
        query.setTimestamp("month", monthAgo);
        query.setTimestamp("year", yearAgo);
        query.addScalar("g", StandardBasicTypes.STRING);
        query.addScalar("per", StandardBasicTypes.STRING);
        query.addScalar("cnt", StandardBasicTypes.INTEGER);
        query.addScalar("size", StandardBasicTypes.BIG_INTEGER);
        return query.list();
    }  

    public BigInteger computeSpaceOfDeletedFiles(Date fromDate) {
        Session session = database.getSession();
        SQLQuery query = session.createSQLQuery(DELETED_SIZE_QUERY);
        query.setTimestamp("ts", fromDate);
        query.addScalar("suma", StandardBasicTypes.BIG_INTEGER);

        // uniqueResult yields null when the grouped query returns no row, and that case is mapped
        // to zero.
        BigInteger sum = (BigInteger)query.uniqueResult();
        if (sum == null) {
            return BigInteger.ZERO;
        }
        return sum;
    }

    public BigInteger computeTotalSpaceSum() {       
        Session session = database.getSession();
        SQLQuery query = session.createSQLQuery(SUM_ALL_QUERY);
        query.addScalar("suma", StandardBasicTypes.BIG_INTEGER);

        // SUM over no rows is null, so an empty store reports zero.
        BigInteger sum = (BigInteger)query.uniqueResult();
        if (sum == null) {
            return BigInteger.ZERO;
        }
        return sum;
    }

	/**
	 * maxStoredVersions is subtracted from each item's highest version number, and fromDate bounds
	 * file creation time.
	 */
	public BigInteger computeSpaceOfVersions(Date fromDate, int maxStoredVersions) {
		Session session = database.getSession();
		Query query = session.createSQLQuery(VERSION_QUERY)
			.addScalar("suma", StandardBasicTypes.BIG_INTEGER)
			.setTimestamp("ts", fromDate)
			.setInteger("version", maxStoredVersions);

		BigInteger sum = (BigInteger) query.uniqueResult();
		if (sum == null) {
			return BigInteger.ZERO;
		}

		return sum;
	}
}
