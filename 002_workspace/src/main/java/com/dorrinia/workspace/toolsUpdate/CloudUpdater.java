/*
 * Answers update questions from the policy the provider currently supplies, fetched anew on each
 * call; without a policy every answer is null or NO.
 */
package com.dorrinia.workspace.toolsUpdate;

import java.util.NoSuchElementException;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Class that interfaces CloudClientPolicy with ToolsUpdaterService.
 */
@Singleton
public class CloudUpdater implements ToolsUpdaterService {

	private final Provider<CloudClientPolicy> policyProvider;

	@Inject
	public CloudUpdater(Provider<CloudClientPolicy> policyProvider) {
		this.policyProvider = policyProvider;						
	}

	@Override
	public ClientVersion getLatestVersion() {
		CloudClientPolicy cp = policyProvider.get();
		if (cp != null) {
			try {
				return cp.getCurrent().getVersion();
			} catch (NoSuchElementException e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public UpdateAvailable shouldUpdate(ClientVersion clientVersion) {
		if (clientVersion.equals(getLatestVersion())){
			return UpdateAvailable.NO;
		}
		CloudClientPolicy cp = policyProvider.get();
		if (cp != null) {
			// Uses the compatibility of the oldest policy entry at or above this version: with 1.0
			// force and 2.0 optional, 1.5 gets YES_OPTIONAL, and 3.0, having no such entry, gets
			// NO.
			Client.Compatibility compatibility = cp.checkCompaibility(new Client(clientVersion));
			switch (compatibility) {
				case force:
					return UpdateAvailable.YES;
				case optional:
					return UpdateAvailable.YES_OPTIONAL;
				default:
					return UpdateAvailable.NO;
			}
		}
		return UpdateAvailable.NO;
	}

	@Override
	public String getLatestDownloadUrl(Platform platform) {
		CloudClientPolicy cp = policyProvider.get();
		if (cp != null) {
			// For example, download url X on windows becomes X-win32.exe.
			return cp.getDownloadURL() + "-" + platform.getNameSuffix();
		}
		return null;
	}
}
