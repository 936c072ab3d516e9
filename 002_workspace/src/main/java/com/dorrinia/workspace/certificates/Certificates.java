package com.dorrinia.workspace.certificates;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PasswordFinder;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * The server's certificates: PEM files in one directory, where a base name holds a private key
 * (.key) and its certificate (.crt) or certificate request (.csr).
 */
public class Certificates {

    /**
     * RSA key length in bits for every generated key.
     */
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256WithRSAEncryption";

    static {
        // PEM decryption and request signing ask for the BC provider by name
        Security.addProvider(new BouncyCastleProvider());
    }

    private final File certDir;
    /**
     * One source of randomness for serial numbers, keys and the data of the key match test.
     */
    private final SecureRandom random = new SecureRandom();

    public Certificates(File certDir) {
        this.certDir = certDir;
    }

    /**
     * Reads the first PEM object of the file: X509Certificate, PKCS10CertificationRequest, KeyPair
     * or PrivateKey. An encrypted key needs the password, without it PasswordException is thrown.
     */
    public Object loadCertObject(File file, final String password) throws IOException {
        PasswordFinder passwordFinder = password == null ? null : new PasswordFinder() {
            @Override
            public char[] getPassword() {
                return password.toCharArray();
            }
        };
        // PEM is ASCII text, hence US-ASCII; only the first object is read, any later ones are
        // ignored.
        PEMReader reader = new PEMReader(new InputStreamReader(new FileInputStream(file), "US-ASCII"), passwordFinder);
        try {
            Object o = reader.readObject();
            // A file without a PEM block makes readObject return null, reported here as an
            // IOException.
            if (o == null) {
                throw new IOException(String.format("No PEM object in %s", file.getName()));
            }
            return o;
        } finally {
            reader.close();
        }
    }

    /**
     * @return a base name that no .crt, .key or .csr file uses yet
     */
    public String findNextAvailableFilename() throws IOException {
        // Checked first, because in a missing directory every name would look free and only the
        // write would fail.
        if (!certDir.isDirectory()) {
            throw new IOException(String.format("Certificate directory %s does not exist", certDir));
        }
        // Tries cert1, cert2 and so on; a name used by any one of the three extensions is skipped,
        // so cert1.csr alone makes it cert2.
        for (int i = 1; ; i++) {
            String name = "cert" + i;
            if (!new File(certDir, name + ".crt").exists() && !new File(certDir, name + ".key").exists()
                    && !new File(certDir, name + ".csr").exists()) {
                return name;
            }
        }
    }

    /**
     * Generates a key and a self-signed certificate valid from now for the given number of years.
     * @return base name of the new files
     */
    public String generateCertificate(X500Principal principal, int validYears) throws IOException, GeneralSecurityException {
        KeyPair keyPair = generateKeyPair();
        Date notBefore = new Date();
        Calendar notAfter = Calendar.getInstance();
        notAfter.setTime(notBefore);
        // Calendar.add keeps the day where it can; from Feb 29, adding one year gives Feb 28.
        notAfter.add(Calendar.YEAR, validYears);

        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        // A random 64-bit serial; this BigInteger constructor never gives a negative value, at
        // most 2^64 - 1.
        generator.setSerialNumber(new BigInteger(64, random));
        // Issuer and subject are the same principal, which makes the certificate self-signed.
        generator.setIssuerDN(principal);
        generator.setSubjectDN(principal);
        generator.setNotBefore(notBefore);
        generator.setNotAfter(notAfter.getTime());
        generator.setPublicKey(keyPair.getPublic());
        generator.setSignatureAlgorithm(SIGNATURE_ALGORITHM);
        X509Certificate certificate = generator.generate(keyPair.getPrivate(), random);

        String name = findNextAvailableFilename();
        // The key is written before the certificate, so a failed write never leaves a .crt without
        // its key.
        writePem(new File(certDir, name + ".key"), keyPair.getPrivate());
        writePem(new File(certDir, name + ".crt"), certificate);
        return name;
    }

    /**
     * Generates a key and a request to have its certificate signed by an authority.
     * @return base name of the new files
     */
    public String generateRequest(X500Principal principal) throws IOException, GeneralSecurityException {
        KeyPair keyPair = generateKeyPair();
        // With no attributes, the request carries only the subject and public key, signed by the
        // new private key.
        PKCS10CertificationRequest request = new PKCS10CertificationRequest(SIGNATURE_ALGORITHM, principal,
                keyPair.getPublic(), null, keyPair.getPrivate());

        String name = findNextAvailableFilename();
        writePem(new File(certDir, name + ".key"), keyPair.getPrivate());
        writePem(new File(certDir, name + ".csr"), request);
        return name;
    }

    /**
     * Stores the certificate of certFile as the certificate of the key keyName.key, which must
     * belong to it. The key is stored again without its password.
     */
    public X509Certificate importCertificate(String keyName, File certFile, String password) throws IOException, GeneralSecurityException {
        // Certificates are never encrypted, so no password is passed; a file whose first object is
        // no certificate throws ClassCastException.
        X509Certificate certificate = (X509Certificate) loadCertObject(certFile, null);
        File keyFile = new File(certDir, keyName + ".key");
        Object key = loadCertObject(keyFile, password);
        PrivateKey privateKey;
        // PEMReader may give the key as a pair or on its own; only the private key is used.
        if (key instanceof KeyPair) {
            privateKey = ((KeyPair) key).getPrivate();
        } else if (key instanceof PrivateKey) {
            privateKey = (PrivateKey) key;
        } else {
            throw new KeyException(String.format("%s holds no private key", keyFile.getName()));
        }

        // The key belongs to the certificate when the certificate's public key verifies what the
        // key signed.
        String algorithm = "SHA256with" + ("EC".equals(privateKey.getAlgorithm()) ? "ECDSA" : privateKey.getAlgorithm());
        // The algorithm follows the key, e.g. RSA gives SHA256withRSA and EC gives
        // SHA256withECDSA; any 32 bytes serve as data.
        byte[] data = new byte[32];
        random.nextBytes(data);
        Signature signature = Signature.getInstance(algorithm);
        signature.initSign(privateKey);
        signature.update(data);
        byte[] signed = signature.sign();
        // A certificate key of another type than the private key makes initVerify throw instead of
        // failing the check.
        signature.initVerify(certificate.getPublicKey());
        signature.update(data);
        if (!signature.verify(signed)) {
            throw new GeneralSecurityException("The private key and the certificate do not match");
        }

        // Nothing is written before the match check, so a wrong certificate leaves both files as
        // they were; the key is written back without its password.
        writePem(keyFile, privateKey);
        writePem(new File(certDir, keyName + ".crt"), certificate);
        return certificate;
    }

    private KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(KEY_SIZE, random);
        return generator.generateKeyPair();
    }

    /**
     * An existing file is overwritten.
     */
    private static void writePem(File file, Object o) throws IOException {
        PEMWriter writer = new PEMWriter(new OutputStreamWriter(new FileOutputStream(file), "US-ASCII"));
        try {
            writer.writeObject(o);
        } finally {
            writer.close();
        }
    }
}
