package com.dorrinia.workspace.api;

import com.google.common.collect.ObjectArrays;
import com.dorrinia.workspace.api.admin.AdminAPIServlet;
import com.dorrinia.workspace.api.client.ClientAPIServlet;
import com.dorrinia.workspace.api.login.LoginApiServlet;
import com.dorrinia.workspace.setup.SetupAPIServlet;
import com.dorrinia.workspace.watch.WatcherServlet;

import javax.inject.Singleton;

/**
 * This class is a {@link APICallRegistryConf} that supplies the {@link APIHandler}s from the handler pools in
 * {@link SetupAPIServlet}, {@link ClientAPIServlet}, {@link AdminAPIServlet}, {@link WatcherServlet}
 * and {@link LoginApiServlet}, in this order.
 */
@Singleton
public class PoolConf implements APICallRegistryConf
{

    @Override
    public Class<APIHandler>[] getAll()
    {
        // Order matters: when the registry keeps the last record for a duplicate name, later pools
        // override earlier ones. Cloud extensions follow their base handlers, so they can replace
        // them. The Class.class argument makes each concatenated array a Class array.
        Class<APIHandler>[] api = SetupAPIServlet.HANDLERS;
        api = ObjectArrays.concat(api, ClientAPIServlet.HANDLERS, Class.class);
        api = ObjectArrays.concat(api, ClientAPIServlet.CLOUD_EXTENSIONS, Class.class);
        api = ObjectArrays.concat(api, AdminAPIServlet.HANDLERS, Class.class);
        api = ObjectArrays.concat(api, AdminAPIServlet.CLOUD_EXTENSIONS, Class.class);
        api = ObjectArrays.concat(api, WatcherServlet.HANDLERS, Class.class);
        api = ObjectArrays.concat(api, LoginApiServlet.HANDLERS, Class.class);
        return api;
    }
}
