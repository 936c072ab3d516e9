/*
 * Stand-in for the CRM service that com.mirilio.zilla.util.SApi talks to, which no registry serves: accounts kept in
 * memory per endpoint and login, found by name or created.
 */
package com.mirilio.crm;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CrmConnection {

    private static final Map<String, CrmConnection> connections = new HashMap<String, CrmConnection>();

    private final String password;
    private final Map<String, String> accountIdsByName = new LinkedHashMap<String, String>();

    private CrmConnection(String password) {
        this.password = password;
    }

    /**
     * The password is the user's password followed by the security token; later logins must repeat it.
     */
    public static synchronized CrmConnection login(String endpoint, String user, String password) throws Exception {
        if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
            throw new Exception("INVALID_LOGIN: Invalid username, password, security token; or user locked out.");
        }
        String key = endpoint + " " + user;
        CrmConnection connection = connections.get(key);
        if (connection == null) {
            connection = new CrmConnection(password);
            connections.put(key, connection);
        } else if (!connection.password.equals(password)) {
            throw new Exception("INVALID_LOGIN: Invalid username, password, security token; or user locked out.");
        }
        return connection;
    }

    /**
     * Id of the account with this name, or null.
     */
    public synchronized String findAccountId(String name) {
        return accountIdsByName.get(name);
    }

    public synchronized String createAccount(String name) throws Exception {
        if (accountIdsByName.containsKey(name)) {
            throw new Exception("DUPLICATE_VALUE: an account named " + name + " exists");
        }
        String id = "001" + UUID.randomUUID().toString().replace("-", "").substring(0, 15);
        accountIdsByName.put(name, id);
        return id;
    }
}
