/*
 * Collects fifteen injected components and registers each with the application EventBus once
 * injection is done, so that their @Subscribe methods receive events, such as RequestContext's
 * login logging and ServerStatus's port logging. It holds the components only for that
 * registration, and shutdown does nothing.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.antivir.AntivirService;
import com.dorrinia.workspace.backup.BackupService;
import com.dorrinia.workspace.events.EventBus;
import com.dorrinia.workspace.filestore.FileStoreFreeSpaceWatchDog;
import com.dorrinia.workspace.filestore.counter.FreeSpaceCounter;
import com.dorrinia.workspace.login.LoginTracker;
import com.dorrinia.workspace.multitenancy.TenantSelector;
import com.dorrinia.workspace.previews.PreviewService;
import com.dorrinia.workspace.registration.AutoDownloader;
import com.dorrinia.workspace.search.Reindexer;
import com.dorrinia.workspace.watch.LocalNotificationDispatcher;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ServiceManager implements Service
{

	private EventBus events;
	private Object[] services;

	@Inject
	public void setEventBus(EventBus events)
	{
		this.events = events;
	}

	@Inject
	public void setServices(DerbyServerControl dc,
			AntivirService as,
			AutoDownloader ad,
			UpdateChecker uc,
			LocalNotificationDispatcher w,
			FileStoreFreeSpaceWatchDog wd,
			PreviewService pwg,
			FreeSpaceCounter fsc,
			LoginTracker lt,
			EventNotificationListener notificator,
			BackupService bs,
			RequestContext rc,
			Reindexer reindexer,
			ServerStatus ss,
			TenantSelector tenantSelector)
	{
		// Typed as Object because they are only passed to register; the array order is the
		// registration order.
		this.services = new Object[]{dc, as, ad, uc, w, wd, pwg, fsc, lt, notificator, bs, rc, reindexer, ss, tenantSelector};
	}

	@Override
	@PostConstruct
	public void init() throws Exception
	{
		// Runs via @PostConstruct after both setters; events and services must already be set for
		// registration to work.
		registerEvents(services);
	}

	@Override
	@PreDestroy
	public void shutdown()
	{
	}

	private void registerEvents(Object[] services)
	{
		for (Object s : services)
		{
			events.register(s);
		}
	}
}
