// Stand-in for the maker's cloud coordination library (com.dorrinia.cloud.zoolib), which no registry serves:
// a service registration, kept in its node as properties text: "address", "port" and the custom properties.
package com.dorrinia.cloud.zoolib;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class Service {

    private static final String ADDRESS = "address";
    private static final String PORT = "port";

    private final String name;
    private final String address;
    private final int port;
    private final Properties customProperties;

    private Service(String name, String address, int port, Properties customProperties) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.customProperties = customProperties;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public Properties getCustomProperties() {
        return customProperties;
    }

    public String getCustomProperty(String name) {
        return customProperties.getProperty(name);
    }

    String getName() {
        return name;
    }

    byte[] toBytes() {
        Properties all = new Properties();
        all.putAll(customProperties);
        all.setProperty(ADDRESS, address);
        all.setProperty(PORT, Integer.toString(port));
        StringWriter out = new StringWriter();
        try {
            all.store(out, null);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    static Service fromBytes(String name, byte[] data) {
        Properties all = new Properties();
        try {
            all.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        String address = (String) all.remove(ADDRESS);
        int port = Integer.parseInt((String) all.remove(PORT));
        return new Service(name, address, port, all);
    }

    /**
     * Builds a registration of this host.
     */
    public static class Builder {

        private String name;
        private int port;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        /**
         * The address is that of the host's name, or the loopback address where the name does not resolve.
         */
        public Service build() {
            InetAddress host;
            try {
                host = InetAddress.getLocalHost();
            } catch (UnknownHostException ex) {
                host = InetAddress.getLoopbackAddress();
            }
            return new Service(name, host.getHostAddress(), port, new Properties());
        }
    }
}
