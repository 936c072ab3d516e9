/*
 * Bridges the servlet container lifecycle to the application. On context start it initializes and
 * starts LifecycleManager, lets the Guice listener install its injector, and then fires a
 * ContextInitializedEvent. On context stop it shuts the manager down.
 */
package com.dorrinia.workspace.modules;

import com.google.inject.Injector;
import com.google.inject.servlet.GuiceServletContextListener;
import com.dorrinia.workspace.ApplicationServiceProvider;
import com.dorrinia.workspace.LifecycleManager;
import com.dorrinia.workspace.events.ContextInitializedEvent;
import com.dorrinia.workspace.events.EventBus;

import javax.servlet.ServletContextEvent;

public class StartupListener extends GuiceServletContextListener {

	@Override
	protected Injector getInjector() {
		// Called from super.contextInitialized, which here runs only after LifecycleManager
		// startup.
		return ApplicationServiceProvider.getInstance(Injector.class);
	}

	@Override
	public void contextInitialized(final ServletContextEvent sce) {
		LifecycleManager.init(sce.getServletContext());
		LifecycleManager.startup();
		super.contextInitialized(sce);

		//fire servlet context initialized event after all services and modules are started
		EventBus eventBus = ApplicationServiceProvider.getInstance(EventBus.class);
		eventBus.optFireEvent(new ContextInitializedEvent());
	}

	@Override
	public void contextDestroyed(final ServletContextEvent sce) {
		LifecycleManager.shutdown();
	}
}
