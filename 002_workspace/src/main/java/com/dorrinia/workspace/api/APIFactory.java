package com.dorrinia.workspace.api;

import com.google.inject.Inject;
import com.google.inject.Injector;

import javax.inject.Singleton;

/**
 * Factory creating APIHandler instances via the injector
 * and attaching the API channel to them.
 */
@Singleton
public class APIFactory {

    private Injector injector;

    @Inject
    public APIFactory(Injector injector) {
        this.injector = injector;
    }

    public <T extends APIHandler> T create(Class<T> clazz, APIChannel apiChannel) {
        // A new instance is created per call because handlers keep per-request state; this is why
        // the constructor asserts they are not singletons.
        T instance = injector.getInstance(clazz);
        // The channel must be set before any API method runs, since the session, current-user and
        // async helpers all use it.
        instance.setApiChannel(apiChannel);
        return instance;
    }
}
