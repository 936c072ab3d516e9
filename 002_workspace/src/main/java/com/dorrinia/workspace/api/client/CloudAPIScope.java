/*
 * Extends the on-premise API scope for the cloud deployment by adding handler classes and method
 * names to those the parent includes. Each override first calls the parent and then appends, so
 * the parent's entries come first and keep their order. Nothing is removed or deduplicated.
 */
package com.dorrinia.workspace.api.client;

import com.google.common.collect.ObjectArrays;
import com.dorrinia.workspace.api.APICallRegistry;
import com.dorrinia.workspace.api.APIFactory;
import com.dorrinia.workspace.api.APIHandler;
import com.dorrinia.workspace.api.APIMethodName;
import com.dorrinia.workspace.api.SimpleAPIMethodName;
import com.dorrinia.workspace.api.admin.AdminAPIServlet;

import java.util.ArrayList;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CloudAPIScope extends OnPremiseAPIScope {
    @Inject
    public CloudAPIScope(APICallRegistry registry, APIFactory apiFactory, ClientAPIMethodAccessChecker securityChecker) {
        super(registry, apiFactory, securityChecker);
    }

    /**
     * The result lists the inherited handlers, then the client cloud extensions, then the admin
     * cloud extensions; a class present in several lists appears once per list.
     */
    @Override
    protected Class<APIHandler>[] includeAPIHandlers() {
        Class<APIHandler>[] inherited = super.includeAPIHandlers();
        ArrayList<Class<APIHandler>> include = new ArrayList<Class<APIHandler>>();
        include.addAll(Arrays.asList(inherited));
        include.addAll(Arrays.asList(ClientAPIServlet.CLOUD_EXTENSIONS));
        include.addAll(Arrays.asList(AdminAPIServlet.CLOUD_EXTENSIONS));
        // Converting to a raw Class array is unchecked, which matches the element type the parent
        // returns.
        return include.toArray(new Class[include.size()]);
    }

    @Override
    protected APIMethodName[] includeApiMethods() {
        APIMethodName[] include = super.includeApiMethods();

        // concat builds a new array without changing the parent's. A parent array of n names
        // yields n + 10: three user methods and seven group methods.
        include = ObjectArrays.concat(include, new APIMethodName[] {
                // Users
                new SimpleAPIMethodName("Users.get"),
                new SimpleAPIMethodName("Users.update"),
                new SimpleAPIMethodName("Users.getAccountInfo"),
                // Groups
                new SimpleAPIMethodName("Groups.get"),
                new SimpleAPIMethodName("Groups.getMembers"),
                new SimpleAPIMethodName("Groups.removeMemberList"),
                new SimpleAPIMethodName("Groups.addMemberList"),
                new SimpleAPIMethodName("Groups.create"),
                new SimpleAPIMethodName("Groups.remove"),
                new SimpleAPIMethodName("Groups.set")
        }, APIMethodName.class);
        return include;
    }
}
