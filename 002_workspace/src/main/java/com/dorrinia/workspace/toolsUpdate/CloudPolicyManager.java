/*
 * Keeps the current CloudClientPolicy built from the app/desktopClientCompatibility config value,
 * rebuilds it on each change notification and hands the latest one out through get(). The policy
 * reference is volatile and replaced whole, so readers see either the old or the new policy. get()
 * returns null until a value parses successfully.
 */
package com.dorrinia.workspace.toolsUpdate;

import com.dorrinia.cloud.zoolib.ConfigKeyReader;
import com.dorrinia.cloud.zoolib.Zook;
import com.dorrinia.cloud.zoolib.ZookListener;
import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.commons.lang.StringUtils;

/**
 * Provide CloudClientPolicy data.
 * Listens to change of data in zook and updates internal state.
 */
@Singleton
public class CloudPolicyManager implements ZookListener, Provider<CloudClientPolicy> {
	
	protected static final String APP_CONFIG_KEY_ROOT = "app";
	protected static final String APP_CONFIG_KEY_PROPERTIES = "desktopClientCompatibility";
	private final ConfigKeyReader keyReader;
	private volatile CloudClientPolicy cp = null;

	@Inject
	public CloudPolicyManager(Zook zook) {
		keyReader = zook.newConfigKeyReader(APP_CONFIG_KEY_ROOT);
	}

	@PostConstruct
	public void init() {
		// Loads the current value before registering, so a policy is available without waiting for
		// a change.
		dataChanged();
		keyReader.setListener(this);
	}

	@Override
	public void dataChanged() {
		String val = keyReader.getValueAsString(APP_CONFIG_KEY_PROPERTIES);

		// Missing, empty or unparsable values keep the previous policy rather than clearing it.
		if (StringUtils.isEmpty(val)) {
			LogService.mainLogger().warn(String.format("No entry for / %s / %s was found in zookeeper, updates list was not updated.",
				APP_CONFIG_KEY_ROOT, APP_CONFIG_KEY_PROPERTIES));
			return;
		}
		
		try {
			cp = new CloudClientPolicy(val);
		} catch (IOException ex) {
			LogService.mainLogger().error("Could not properly parse compatible clients from zook.", ex);
		}
	}
	
	@Override
	public CloudClientPolicy get() {
		return cp;
	}
}
