/*
 * Builds a TLS socket factory whose server check is delegated to a FingerprintedTrustManager
 * holding one expected certificate fingerprint. Both constructors end in the byte-array one, which
 * creates a TLS SSLContext with that single trust manager and keeps its socket factory. Every
 * overridden method then forwards unchanged to that factory. Unlike EasySSLSocketFactory, each
 * instance owns its own context, so factories for different fingerprints can exist side by side.
 */
package com.dorrinia.workspace.network;

import com.dorrinia.workspace.logs.LogService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * SSLSocketFactory with special trust manager: accepts all certificates, but valid fingerprint is required.
 *
 * @see com.dorrinia.workspace.network.FingerprintedTrustManager
 */
public class FingerprintedSSlSocketFactory extends SSLSocketFactory {

    /**
     * Belongs to each instance. It is left null when context setup throws, since that exception is
     * only logged.
     */
    private SSLSocketFactory fingerprintedFactory;

    /**
     * Takes the fingerprint as hex text, two characters per byte, in either letter case: "0a1B"
     * decodes to the bytes 0x0a and 0x1b. An odd length or a non-hex character throws
     * DecoderException before any context is built.
     */
    public FingerprintedSSlSocketFactory(final String hexFingerprint) throws DecoderException {
        this(Hex.decodeHex(hexFingerprint.toCharArray()));

    }

    public FingerprintedSSlSocketFactory(final byte[] fingerprint) {

        try {
            final TrustManager[] trustManagers = {new FingerprintedTrustManager(fingerprint)};
            final SSLContext sslCtx = SSLContext.getInstance("TLS");
            // Key managers and the random source are left null, so provider defaults apply to
            // them; only trust is customised.
            sslCtx.init(null, trustManagers, null);
            fingerprintedFactory = sslCtx.getSocketFactory();
        } catch (final GeneralSecurityException e) {
            LogService.mainLogger().error("Error creating SSL socket factory", e);
        }

    }

    @Override
    public String[] getDefaultCipherSuites() {
        return fingerprintedFactory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return fingerprintedFactory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        return fingerprintedFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return fingerprintedFactory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return fingerprintedFactory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return fingerprintedFactory.createSocket(address, port, localAddress, localPort);
    }

    @Override
    public Socket createSocket() throws IOException {
        return fingerprintedFactory.createSocket();
    }

    @Override
    public Socket createSocket(Socket sock, String host, int port, boolean autoClose) throws IOException {
        // Layered sockets built over an existing connection go through the same fingerprint check
        // as fresh ones.
        return fingerprintedFactory.createSocket(sock, host, port, autoClose);
    }
}
