/*
 * Builds a new UpdateCheckerStatistics on each get call from the file store, the free-space
 * counter, store statistics and queries on the session the Database returns. It counts users,
 * users with a domain name under the configured directory service and visible items per type. It
 * also works out how many hours ago the newest item was created.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.directory.DirectoryServiceConfig;
import com.dorrinia.workspace.filestore.FileStore;
import com.dorrinia.workspace.filestore.FileStoreInfo;
import com.dorrinia.workspace.filestore.StoreStats;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.logs.LogService;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.beanutils.BeanUtils;
import org.hibernate.Session;

/**
 * Provides statistics of client to UpdateChecker 
 * (as a single data structure and not as multiple CSV lines)
 */
@Singleton
public class UpdateCheckerStatisticsProvider implements Provider<UpdateCheckerStatistics> {

	private FreeSpaceCounter spaceCounter;
	private FileStore fileStore;
	private StoreStats storeStats;
	private Database database;
	private Configuration configuration;
	
	@Inject
	public UpdateCheckerStatisticsProvider(FreeSpaceCounter spaceCounter,
			FileStore fileStore, StoreStats storeStats, Database database, Configuration configuration) {
		this.spaceCounter = spaceCounter;
		this.fileStore = fileStore;
		this.storeStats = storeStats;
		this.database = database;
		this.configuration = configuration;
	}

	@Override
	public UpdateCheckerStatistics get() {
		FileStoreInfo info = fileStore.getFileStoreInfo();

		Session session = database.getSession();

		// Counts the User rows this session can see.
		Long userCount = (Long) session.createQuery("select count(u) from User u").uniqueResult();
		
		// Directory settings are copied from the DirectoryService properties onto a new config
		// bean; if copying fails, a warning is logged and an untouched bean is used instead.
		DirectoryServiceConfig dsc = new DirectoryServiceConfig();
		try
		{
			Properties properties = configuration.getProperties("DirectoryService");
			if (properties != null)
			{
				BeanUtils.populate(dsc, properties);
			}
		}
		catch (Exception ex)
		{
			LogService.mainLogger().warn("Could not parse directory service configuration", ex);
			dsc = new DirectoryServiceConfig();
		}

		Map<String, Long> remoteAccounts = new HashMap<String, Long>();
		// Both directory types start at 0, so the CSV always carries both rows.
		remoteAccounts.put(DirectoryServiceConfig.Type.activedirectory.toString(), 0L);
		remoteAccounts.put(DirectoryServiceConfig.Type.opendirectory.toString(), 0L);
		if (dsc.isEnabled())
		{
			// Remote accounts are users with a domain name; the count goes only to the configured
			// type, and any other type leaves both at 0.
			Long remoteCount = (Long) session.createQuery("select count(u) from User u where u.domainName is not null").uniqueResult();
			switch (dsc.getType())
			{
			case activedirectory:
				remoteAccounts.put(DirectoryServiceConfig.Type.activedirectory.toString(), remoteCount);
				break;
			case opendirectory:
				remoteAccounts.put(DirectoryServiceConfig.Type.opendirectory.toString(), remoteCount);
				break;
			default:
				break;
			}
		}

		// Groups visible items by type; a type with no visible items gets no row.
		List<Object[]> cList = session.createQuery("select i.type, count(i) from Item i where is_visible = 1 group by i.type").list();
		HashMap<String, Long> componentCounts = new HashMap<String, Long>();
		for (Object[] entry : cList)
		{
			String name = (String) entry[0];
			Long count = (Long) entry[1];
			componentCounts.put(name, count);
		}

		long activeFilesBytes = spaceCounter.getOccupation();
		long diskUsage = info.getOccupiedSpace();
		long allFilesBytes = storeStats.computeTotalSpaceSum().longValue();

		// The newest item is the one with the highest id, not the latest createdTime;
		// setMaxResults(1) keeps uniqueResult from failing on several rows.
		Timestamp lastCreate = (Timestamp) session.createQuery("select createdTime from Item i order by i.id desc").setMaxResults(1).uniqueResult();
		long lastCreateTime = (lastCreate == null) ? 0L : lastCreate.getTime();
		// With no items the time is 0, so the value becomes the hours since the epoch; integer
		// division drops any partial hour.
		long lastCreateBeforeHours = (System.currentTimeMillis() - lastCreateTime) / DateHelper.MILLIS_PER_HOUR;

		// The Long user count is narrowed to int for the statistics object.
		return new UpdateCheckerStatistics(componentCounts, userCount.intValue(), 
				activeFilesBytes, diskUsage, allFilesBytes, lastCreateBeforeHours,
				remoteAccounts);
	}
	

}
