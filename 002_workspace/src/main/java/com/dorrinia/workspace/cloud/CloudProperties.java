package com.dorrinia.workspace.cloud;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.logs.LogService;

import java.util.List;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;

/**
 * Class working with tenant cloud properties.
 * Tenant properties are stored in "properties" table.
 */
@Singleton
public class CloudProperties {

    private Database database;

    @Inject
    public CloudProperties(Database database) {
        this.database = database;
    }

    public long getFileStoreSize() {
        long usedBytes = -1;
        try {
            SQLQuery usedBytesQuery = database.getSession().createSQLQuery("{CALL filestore_current_size() }");

            Object[] row = (Object[]) usedBytesQuery.uniqueResult();

            // Row [0] is the used byte count; -1 is returned when the query fails.
            usedBytes = ((Number)row[0]).longValue();
        } catch (HibernateException ex) {
            LogService.mainLogger().warn("Error occured when determining storage info.", ex);
        } catch (NumberFormatException ex) {
            LogService.mainLogger().warn("Error occured when determining storage info.", ex);
        }
        return usedBytes;
    }

    /**
     * Gets maximum space for users files.
     *
     * @return Maximum space for users files in bytes.
     */
    public long getAccountMaxSpace() {
        // A missing value becomes -1, but a missing row gives null, which queryLong turns into 0.
        return queryLong("select coalesce(value, '-1') from {h-schema}properties where name = 'account.max.space'",
            "Error occured when determining storage info.");
    }

    /**
     * Gets account status this account.
     *
     * @return Account status.
     *
     * @throws Exception Account status information can't be read from the
     *  database.
     */
    public String getAccountStatus() {

        SQLQuery statusQuery = database.getSession()
            .createSQLQuery("select coalesce(value, '') from {h-schema}properties where name = 'account.status'");

        // Returns null when there is no 'account.status' row; Hibernate errors are not caught
        // here.
        return (String) statusQuery.uniqueResult();
    }

    /**
     * Gets maximum users number this account.
     *
     * @return Maximum users number
     */
    public long getAccountMaxUsers() {
        return queryLong("select coalesce(value, '-1') from {h-schema}properties where name = 'account.max.users'",
            "Unable to read user usage data.");
    }

    /**
     * Get current users count.
     *
     * @return Current user count for this account.
     */
    public long getCurrentUsersCount() {
        return queryLong("SELECT count(b.`id`) AS `records` FROM "
            + "{h-schema}`users` u JOIN {h-schema}`users_base` b ON "
            + "u.`id` = b.`id` WHERE b.`is_deleted` = 0 AND "
            + "b.`is_enabled` = 1", "Unable to read user usage data.");
    }

    /**
    * Get warning tershold for files usability.
    *
    * @return Warning tershold for files usability.
    */
    public double getTresholdWarning() {
        return queryDouble("select coalesce(value, '-1') from {h-schema}properties"
            + " where name = 'space.warn.threshold'",
            "Unable to read user usage data.");
    }

    /**
    * Get blocking tershold for files usability.
    *
    * @return Blocking tershold for files usability.
    */
    public double getTresholdBlock() {
        return queryDouble("select coalesce(value, '-1') from {h-schema}properties"
            + " where name = 'space.block.threshold'",
            "Unable to read user usage data.");
    }

    /**
     * Gets maximum file size.
     *
     * @return Maximum file size.
     */
    public long getFileMaxSize() {
        return queryLong("select coalesce(value, '-1') from {h-schema}properties where name = 'file.max.size'",
            "Error occured when determining storage info.");
    }

    /**
     * Queries a number from the database.
     *
     * @param query SQL query to run.
     * @param error Error message that will be logged if the query fails.
     *
     * @return The result of the query.
     */
    private long queryLong(String query, String error) {
        // Query failures and unparsable values return 0, so callers cannot tell them from a stored
        // 0.
        long result = 0;

        try {

            SQLQuery userCountQuery = database.getSession().createSQLQuery(query);
            Object uniqueResult = userCountQuery.uniqueResult();

            if (uniqueResult == null) return 0;

            if (uniqueResult instanceof String) {
                // Properties are stored as strings, so text such as "1024" is parsed. Count
                // queries return a Number instead.
                result = Long.parseLong((String)uniqueResult);
            } else {
                result = ((Number)uniqueResult).longValue();
            }

        } catch (NumberFormatException ex) {
            LogService.mainLogger().debug(error);
        } catch (HibernateException ex) {
            LogService.mainLogger().debug(error, ex);
        }

        return result;
    }

    /**
     * Queries a number from the database.
     *
     * @param query SQL query to run.
     * @param error Error message that will be logged if the query fails.
     *
     * @return The result of the query.
     */
    private double queryDouble(String query, String error) {
        double result = 0;

        try {

            SQLQuery userCountQuery = database.getSession().createSQLQuery(query);
            Object uniqueResult = userCountQuery.uniqueResult();

            // A missing row yields 0, unlike a null value, which the coalesce turns into -1.
            if (uniqueResult == null) return 0;

            if (uniqueResult instanceof String) {
                result = Double.parseDouble((String)uniqueResult);
            } else {
                result = ((Number)uniqueResult).doubleValue();
            }

        } catch (NumberFormatException ex) {
            LogService.mainLogger().debug(error);
        } catch (HibernateException ex) {
            LogService.mainLogger().debug(error, ex);
        }

        return result;
    }

    /**
	 * Updates tenant properties in database
	 */
	public boolean updateProperties(Properties cloudProperties)
		throws HibernateException, Exception {
		boolean result = false;
		
		// The value is bound twice because a named parameter is used once in the insert and once
		// in the update.
		String query = "INSERT INTO {h-schema}properties (name, value) VALUES ((:propName),(:propValue1)) ON DUPLICATE KEY UPDATE value = (:propValue2)";
		
		for(Object key : cloudProperties.keySet()) {
			String name = (String) key;
			String value = cloudProperties.getProperty(name);
			
			SQLQuery updateQuery = database.getSession().createSQLQuery(query);
			updateQuery.setString("propName", name);
			updateQuery.setString("propValue1", value);
			updateQuery.setString("propValue2", value);
	        // MySQL reports 0 affected rows when an existing row already holds the same value, so
	        // such an unchanged property throws here.
	        result = updateQuery.executeUpdate() >= 1;
	        
			if(false == result) {
				throw new Exception("Unable to update tenant cloud property "+name);
			}
		}
		
		return result;
	}

	/**
	 * Delete tenant properties from database
	 */
	public boolean deleteProperties(List<String> propertyNames)
		throws HibernateException, Exception {
		boolean result = false;
		
		// A count of zero or more always succeeds, so deleting an absent name does not throw.
		// LIMIT 1 removes at most one row per name.
		String query = "DELETE FROM {h-schema}properties WHERE name = (:propName) LIMIT 1";
		
		for(String name : propertyNames) {
			SQLQuery deleteQuery = database.getSession().createSQLQuery(query);
			deleteQuery.setString("propName", name);
			
	        // This check is always true; failures can only come through HibernateException.
	        result = deleteQuery.executeUpdate() >= 0;
	        
			if(false == result) {
				throw new Exception("Unable to delete tenant cloud property "+name);
			}
		}
		
		return result;		

	}

}
