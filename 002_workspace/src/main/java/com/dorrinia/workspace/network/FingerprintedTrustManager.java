/*
 * Decides whether a server certificate chain is acceptable by checking each certificate's validity
 * dates and requiring a SHA-1 fingerprint match. checkServerTrusted walks the whole chain and
 * rejects any certificate outside its validity period. It passes only if at least one
 * certificate's digest equals the stored fingerprint. A null chain is handed to the inherited
 * standardTrustManager instead.
 */
package com.dorrinia.workspace.network;

import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * X509TrustManager that checks certificate validity and fingerprint. If fingerprint is ok, it accepts any certificate.
 */
public class FingerprintedTrustManager extends EasyTrustManager {

    /**
     * Compared byte for byte with a SHA-1 digest, so only a 20-byte value can ever match.
     */
    private final byte[] fingerprint;

    public FingerprintedTrustManager(final byte[] fingerprint) throws NoSuchAlgorithmException, KeyStoreException {
        super(null);
        this.fingerprint = fingerprint;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] serverCerts, String authType) throws CertificateException {
        if (serverCerts != null) {
            boolean fingerprintMatched = false;
            // The non-short-circuit |= lets the loop keep checking validity on every certificate
            // after a match, so an expired intermediate still fails the chain. An empty array
            // skips the loop and is rejected.
            for (final X509Certificate certificate : serverCerts) {
                certificate.checkValidity();
                fingerprintMatched |= checkFingerprint(certificate);
            }
            if (!fingerprintMatched) {
                throw new CertificateException("Any of certificates match required fingerprint.");
            }
        } else {
            standardTrustManager.checkServerTrusted(serverCerts, authType);
        }
    }

    /**
     * Hashes the certificate's DER encoding, so two certificates give the same fingerprint only if
     * they are encoded identically.
     */
    public byte[] countFingerprint(final X509Certificate cert) throws CertificateException {
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (final NoSuchAlgorithmException ex) {
            throw new CertificateException(ex);
        }
        final byte[] der = cert.getEncoded();
        md.update(der);
        return md.digest();
    }

    private boolean checkFingerprint(final X509Certificate certificate) throws CertificateException {
        return Arrays.equals(countFingerprint(certificate), fingerprint);
    }
}
