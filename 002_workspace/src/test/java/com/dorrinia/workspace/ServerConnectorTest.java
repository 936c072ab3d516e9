package com.dorrinia.workspace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerConnectorTest {

    /** Tomcat 9 names its SSL thread pools https-jsse-nio-<port>; the admin connector is known by that name. */
    @Test
    public void tomcatConnectorNamesGiveTheirTypes() {
        ServerConnector admin = new ServerConnector("https-jsse-nio-4060", true, true, ServerConnector.ADMIN_PORT);
        assertTrue(admin.isAdminConnector());
        assertNull(admin.getAddress());
        assertEquals(ServerConnector.TYPE.HTTP, new ServerConnector("http-nio-8080", true, false, 8080).getServiceType());
    }
}
