package com.dorrinia.workspace.licensing;

import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.User;
import com.dorrinia.workspace.login.LoginException;
import com.dorrinia.workspace.translations.NoopTranslator;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;

/**
 * Tracks license related attributes (current user count).
 */
@Singleton 
public class LicenseTracker {

	/** The license holder. */
	private final LicenseHolder holder;
	/** The database. */
	private final Database database;
	/** Whether the current edition has cloud features. */
	private final boolean isCloud;

	/**
	 * Constructor.
	 * @param holder the license holder
	 */
	@Inject
	public LicenseTracker(LicenseHolder holder, Database database) {
		this.holder = holder;
		this.database = database;
		// The edition is captured once, at construction.
		this.isCloud = ApplicationServiceProvider.isCloud();
	}

	/**
	 * Gets the count of users in the system.
	 */
	public long getActiveUsersCount() {
		Session session = database.getSession();
		Criteria criteria = session.createCriteria(User.class);
		// Counts every User row with no filter. A null result is treated as 0.
		Long count = (Long) criteria.setProjection(Projections.rowCount()).uniqueResult();
		return count == null ? 0 : count;
	}

	/**
	 * Checks if there is no user limit breach.
	 * @return number of stored users
	 * @throws LoginException when limit breach
	 */
	public long checkStoredUserLimit() throws LoginException {
		return checkUserLimit(getActiveUsersCount());
	}

	/**
	 * Checks if a new user can be stored.
	 * @return number of users that would be after the new user is saved
	 * @throws LoginException when new user breaches the limit
	 */
	public long checkNewUserLimit() throws LoginException {
		// Includes the user about to be saved: with 10 stored users it checks 11.
		return checkUserLimit(getActiveUsersCount() + 1);
	}

	/**
	 * Verifies if the limit is not broken for the current active users.
	 *
	 * @param activeUsersCount the number of active users for comparing with a limit
	 * @throws LoginException when the limit is exceeded
	 */
	public long checkUserLimit(long activeUsersCount) throws LoginException {
		// Without a license no limit applies and the count is returned unchanged. The cloud holder
		// always returns null here.
		if (holder.getLicense() != null) {
			int licenseUserCount = getLicenseUserCount();
			if (activeUsersCount > licenseUserCount) {
				throw new LoginException(NoopTranslator.ENGINE_TRANSLATE("Licensed user count exceeded: limit is %1, recorded %2 users.", "serverMessage"), licenseUserCount, activeUsersCount);
			}
		}
		return activeUsersCount;
	}

	/**
	 * Returns license user count limit. One extra user is allowed for self-hosted.
	 */
	private int getLicenseUserCount() {
		int licenseUserCount = holder.getLicenseUserCount();
		// Self-hosted example: a license for 10 users allows 11. checkNewUserLimit then fails once
		// 11 users are stored, since 12 > 11.
		return isCloud ? licenseUserCount : licenseUserCount + 1;
	}
}
