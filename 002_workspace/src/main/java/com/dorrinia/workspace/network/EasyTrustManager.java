package com.dorrinia.workspace.network;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * X509TrustManager that also accepts a self-signed server certificate, as long as it is valid now.
 * Certificate chains are checked by the standard trust manager of the given key store.
 */
public class EasyTrustManager implements X509TrustManager {

    protected final X509TrustManager standardTrustManager;

    /**
     * @param keystore trusted certificates for the standard checks; null for the JRE's default ones
     */
    public EasyTrustManager(final KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        // Takes the first manager the factory returns; the cast throws ClassCastException if that
        // one is not an X509TrustManager.
        standardTrustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] clientCerts, final String authType) throws CertificateException {
        // Client certificates get no single-certificate path; only the standard checks apply.
        standardTrustManager.checkClientTrusted(clientCerts, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] serverCerts, final String authType) throws CertificateException {
        // A chain of exactly one certificate gets only a date check: checkValidity throws if that
        // certificate is expired or not yet valid. Null, empty and longer chains go through the
        // standard checks.
        if (serverCerts != null && serverCerts.length == 1) {
            serverCerts[0].checkValidity();
        } else {
            standardTrustManager.checkServerTrusted(serverCerts, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
