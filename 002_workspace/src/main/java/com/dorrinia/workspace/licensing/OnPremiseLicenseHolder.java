/*
 * Holds the on-premise license and answers license queries from it. When no license is loaded, it
 * falls back to trial values kept in the workspace configuration. The constructor tries to load
 * and verify license.key from the configured license directory. setLicense replaces the license,
 * clears the cached expiry check and notifies observers. isLicenseExpired recomputes at most once
 * an hour, using either the license's own expiry or the trial expiration that
 * getTrialExpirationInfo derives from install time, database creation date and the beta expiration
 * date.
 */
package com.dorrinia.workspace.licensing;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.dorrinia.workspace.Configuration;
import com.dorrinia.workspace.Database;
import com.dorrinia.workspace.DateHelper;
import com.dorrinia.workspace.billing.AccountStatus;
import com.dorrinia.workspace.logs.LogService;
import com.dorrinia.workspace.version.ProductVersionInfo;

import java.io.File;
import java.util.Date;

/**
 * LicenseHolder implementation used by on-premise version.
 */
@Singleton
public class OnPremiseLicenseHolder extends LicenseHolder {

    /**
     * Null when no license file existed or loading and verifying it failed; most queries then fall
     * back to trial or zero values.
     */
    private License license;
    /**
     * Millisecond timestamp of the last expiry computation; 0 makes the next isLicenseExpired
     * recompute, because now - 0 always exceeds the hour.
     */
    private long lastExpireCheck = 0;
    /**
     * Cached answer that isLicenseExpired returns until the hour since lastExpireCheck has passed.
     */
    private boolean lastExpireCheckResult = false;
    private final Configuration configuration;
    private final Database database;
    private final ProductVersionInfo productVersionInfo;

    /**
     * Constructor tries to load license from default location.
     *
     * @see Configuration#getLicenseDirectory()
     */
    @Inject
    public OnPremiseLicenseHolder(Configuration configuration, Database database, ProductVersionInfo productVersionInfo) {
        this.configuration = configuration;
        this.database = database;
        this.productVersionInfo = productVersionInfo;
        // A missing license.key file simply leaves the license null, so the holder starts in trial
        // mode.
        File licenseFile = new File(configuration.getLicenseDirectory(), "license.key");
        if (licenseFile.exists()) {
            try {
                License l = License.load(licenseFile);
                // Verification happens before setLicense, so a license that fails load or verify
                // is never stored; the LicenseParseException is logged and construction still
                // succeeds.
                l.verify();
                // setLicense is final, so calling it from the constructor cannot dispatch to a
                // subclass override.
                setLicense(l);
            } catch (LicenseParseException ex) {
                LogService.mainLogger().error(ex.getMessage());
            }
        }
    }

    @Override
    public License getLicense() {
        return license;
    }

    @Override
    public final void setLicense(License newLicense) {
        this.license = newLicense;
        lastExpireCheck = 0; // will update expiration time right now
        // Observers receive the new license, which may be null.
        setChanged();
        notifyObservers(license);
    }

    @Override
    public int getLicenseUserCount() {
        // Returns 0 without a license, which getMaxUsers passes on unchanged.
        return license != null ? license.getUserCount() : 0;
    }

    @Override
    public String getLicenseId() {
        if (license != null) {
            return license.getBaseID();
        }
        // Without a license, the registered trial ID is returned, or the literal default text when
        // no TrialID property exists.
        return configuration.getProperty("License", "TrialID", "Unregistered Trial Version");
    }

    @Override
    public boolean isTrialRegistered() {
        // A trial counts as registered as soon as any TrialID property is present, whatever its
        // value.
        return configuration.getProperty("License", "TrialID") != null;
    }

    @Override
    public ExpirationInfo getTrialExpirationInfo() {
        return getTrialExpirationInfo(false);
    }

    @Override
    public ExpirationInfo getTrialExpirationInfo(boolean isRegistration) {

        // InstallTime is stored in Unix seconds; the first call records the current time, so the
        // trial clock starts at the first query. A stored "86400" becomes 86,400,000 ms.
        String installTimeProp = configuration.getProperty("License", "InstallTime");
        Date installDate;
        if (installTimeProp == null) {
            installDate = new Date();
            // Integer division drops the milliseconds before storing.
            configuration.setProperty("License", "InstallTime", Long.toString(installDate.getTime() / 1000));
        } else {
            installDate = new Date(Long.parseLong(installTimeProp) * 1000);
        }

        Date databaseCreateDate = database.getDatabaseCreateDate();
        // An older database creation date replaces the install date, so a newly written
        // InstallTime does not push the trial start later than the database.
        if (databaseCreateDate != null && databaseCreateDate.before(installDate)) {
            installDate = databaseCreateDate;
        }

        Date betaExpirationDate = productVersionInfo.getBetaExpirationDate();
        ExpirationInfo expirationInfo;
        if (isRegistration) {
            // Registration trials last 30 days from the effective install date, cut short by the
            // beta expiration for non-final builds when the beta date comes first.
            Date expirationDate = DateHelper.addDays(installDate, 30);
            // isFinal is checked first, so final builds never read betaExpirationDate here.
            if (!productVersionInfo.isFinal() && betaExpirationDate.before(expirationDate)) {
                expirationDate = betaExpirationDate;
            }
            expirationInfo = ExpirationInfo.fromDate(expirationDate);
        } else {
            // Without registration, final builds never expire, while beta builds expire on the
            // beta date regardless of install time.
            expirationInfo = productVersionInfo.isFinal()
                    ? ExpirationInfo.UNLIMITED
                    : ExpirationInfo.fromDate(betaExpirationDate);
        }
        return expirationInfo;
    }

    @Override
    public boolean isLicenseExpired() {
        long now = System.currentTimeMillis();
        // Recomputes only after more than 3,600,000 ms; e.g. a call 10 minutes after the last
        // check returns the cached result.
        if (now - lastExpireCheck > 3600000) { // update hourly
            lastExpireCheck = now;
            if (this.license != null) {
                // With a license present, only the license's own expiry counts and trial settings
                // are ignored.
                lastExpireCheckResult = this.license.getLicenseExpires().isExpired();
            } else {
                // Uses the non-registration variant, so a final build without a license is never
                // reported as expired.
                lastExpireCheckResult = getTrialExpirationInfo().isExpired();
            }
        }
        return lastExpireCheckResult;
    }

    @Override
    public long getFileStoreSize() {
        throw new UnsupportedOperationException("Not supported in on-premise version.");
    }

    @Override
    public long getCurrentUsersCount() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public long getMaxUsers() {
        return getLicenseUserCount();
    }

    @Override
    public long getMaxSpaceBytes() {
        throw new UnsupportedOperationException("Not supported in on-premise version.");
    }

    @Override
    public AccountStatus getAccountStatus() {
        // PAID needs both a loaded license and no TrialID property; a license alongside a
        // registered trial still reports FREE.
        return license != null && !isTrialRegistered() ? AccountStatus.PAID : AccountStatus.FREE;
    }

    @Override
    public double getTresholdWarning() {
        return 0.9;
    }

    @Override
    public double getTresholdBlock() {
        return 1.1;
    }

    @Override
    public long getFileMaxSizeBytes() {
        // No per-file size limit is imposed on-premise.
        return Long.MAX_VALUE;
    }


}
