/*
 * Static helpers that report the operating system, the current user and the host identity. A
 * static block computes a host id once at class load, from the hardware address of the first
 * suitable network interface. OS family codes come from the os.name property. The hostname is
 * either read from and written to the configuration, or resolved from the local address. The host
 * id is the only state these methods keep.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.logs.LogService;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import sun.net.util.IPAddressUtil;

public class OSInfo {

    public static final int PLATFORM_WINDOWS = 0;
    public static final int PLATFORM_MACOSX = 1;
    public static final int PLATFORM_LINUX = 2;

    /**
     * This default stays when no suitable interface is found or listing the interfaces fails.
     */
    private static String hostId = "unknown-host-id";
    static {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces != null && networkInterfaces.hasMoreElements()) {
                NetworkInterface iface = networkInterfaces.nextElement();
                // Loopback and virtual interfaces are skipped; the first remaining interface with
                // a 6-byte address wins, in the order the platform lists them.
                if (iface.isLoopback() || iface.isVirtual()) {
                    continue;
                }

                byte[] address = iface.getHardwareAddress();
                if (address != null && address.length == 6) {
                    // Each byte prints as two uppercase hex digits, with negative bytes shown as
                    // their unsigned value; bytes 0x00, 0x1A, 0x2B, 0x3C, 0x4D, 0x5E give
                    // 00:1A:2B:3C:4D:5E.
                    hostId = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                            address[0], address[1], address[2], address[3], address[4], address[5]);
                    break;
                }

            }
        } catch (SocketException ex) {
            // ignore
        }
    }

    public static String getOSName() {
        return System.getProperty("os.name");
    }

    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    public static String getOSArch() {
        return System.getProperty("os.arch");
    }

    public static String getOSFullName() {
        return String.format("%s (%s)", getOSName(), getOSVersion());
    }

    public static int getOSCode() {
        String osName = getOSName();
        // Only Windows and Mac OS X names are recognised; any other name, such as FreeBSD, is
        // treated as Linux.
        if (osName.startsWith("Windows")) {
            return PLATFORM_WINDOWS;
        } else if (osName.startsWith("Mac OS X")) {
            return PLATFORM_MACOSX;
        } else {
            return PLATFORM_LINUX;
        }
    }

    public static String getLicenseOSCode() {
        String systemCode;
        switch (getOSCode()) {
            case PLATFORM_WINDOWS:
                systemCode = "Windows";
                break;
            case PLATFORM_LINUX:
                systemCode = "Linux";
                break;
            // Reached only for PLATFORM_MACOSX, since getOSCode returns just the three platform
            // codes.
            default:
                systemCode = "MacOS";
        }

        return systemCode;
    }

    public static String getHostId() {
        return hostId;
    }

    public static String getSystemUserName() {
        String userName;
        try {
            int platform = OSInfo.getOSCode();
            // The platform login class is loaded by name, so if it cannot be loaded or invoked,
            // the catch falls back to the user.name system property.
            String clsName = "com.sun.security.auth.module." + (platform == OSInfo.PLATFORM_WINDOWS ? "NTSystem" : "UnixSystem");
            String methodName = (platform == OSInfo.PLATFORM_WINDOWS ? "getName" : "getUsername");

            Class<?> sysCls = Class.forName(clsName);
            Object sysObj = sysCls.newInstance();
            Method method = sysCls.getMethod(methodName);
            userName = (String) method.invoke(sysObj);
        } catch (Exception ex) {
            LogService.mainLogger().error("Cannot determine system user name", ex);
            userName = System.getProperty("user.name");
        }

        return userName;
    }

    public static String getHostName() {
        // Reads the stored fully qualified name from the Properties section of the configuration,
        // so the configuration must already be available.
        return ApplicationServiceProvider.getConfiguration().getProperty("Properties", "Fqdn");
    }

    public static void setHostName(String hostName) {
        ApplicationServiceProvider.getConfiguration().setProperty("Properties", "Fqdn", hostName);
    }

    /**
     * This method uses sun classes so there is potential risk if the solution will be run on a JDK other than OpenJDK/SunJDK.
     */
    public static String resolveHostName() {
        String hostName = "localhost";
        try {
            InetAddress local = InetAddress.getLocalHost();

            hostName = local.getCanonicalHostName();
            if (IPAddressUtil.isIPv4LiteralAddress(hostName) || IPAddressUtil.isIPv6LiteralAddress(hostName)) {
                hostName = local.getHostName();
            }
        } catch (UnknownHostException ex) {
            // When this happens, the method returns "localhost".
            LogService.mainLogger().warn("Cannot determine server hostname", ex);
        }
        return hostName;
    }

}
