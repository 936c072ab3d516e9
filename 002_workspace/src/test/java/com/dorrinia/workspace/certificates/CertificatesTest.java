package com.dorrinia.workspace.certificates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.jce.PKCS10CertificationRequest;
import org.bouncycastle.openssl.PEMWriter;
import org.bouncycastle.openssl.PasswordException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CertificatesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final X500Principal PRINCIPAL = new X500Principal("CN=workspace.example.com, O=Example, C=CZ");

    @Test
    public void generatesSelfSignedCertificateAndImportsItForItsKey() throws Exception {
        File dir = folder.getRoot();
        Certificates certificates = new Certificates(dir);

        String name = certificates.generateCertificate(PRINCIPAL, 2);
        X509Certificate cert = (X509Certificate) certificates.loadCertObject(new File(dir, name + ".crt"), null);
        assertEquals(PRINCIPAL, cert.getSubjectX500Principal());
        assertEquals(PRINCIPAL, cert.getIssuerX500Principal());
        cert.verify(cert.getPublicKey());
        cert.checkValidity();
        long years = (cert.getNotAfter().getTime() - cert.getNotBefore().getTime()) / (365L * 24 * 3600 * 1000);
        assertEquals(2, years);

        // the certificate fits its own key
        File upload = folder.newFile("upload.crt");
        FileUtils.copyFile(new File(dir, name + ".crt"), upload);
        assertEquals(cert, certificates.importCertificate(name, upload, ""));

        // but not the key of a request generated next
        String requestName = certificates.generateRequest(PRINCIPAL);
        PKCS10CertificationRequest request = (PKCS10CertificationRequest) certificates.loadCertObject(new File(dir, requestName + ".csr"), null);
        assertTrue(request.verify());
        try {
            certificates.importCertificate(requestName, upload, "");
            fail("certificate imported for a key it does not belong to");
        } catch (GeneralSecurityException expected) {
            assertTrue(expected.getMessage().contains("do not match"));
        }
        assertTrue(!new File(dir, requestName + ".crt").exists());
    }

    @Test
    public void encryptedKeyNeedsItsPasswordAndIsStoredWithoutIt() throws Exception {
        File dir = folder.getRoot();
        Certificates certificates = new Certificates(dir);
        String name = certificates.generateCertificate(PRINCIPAL, 1);
        File keyFile = new File(dir, name + ".key");
        KeyPair key = (KeyPair) certificates.loadCertObject(keyFile, null);
        PEMWriter writer = new PEMWriter(new OutputStreamWriter(new FileOutputStream(keyFile), "US-ASCII"));
        writer.writeObject(key.getPrivate(), "DES-EDE3-CBC", "secret".toCharArray(), new SecureRandom());
        writer.close();

        try {
            certificates.loadCertObject(keyFile, null);
            fail("encrypted key read without a password");
        } catch (PasswordException expected) {
        }
        File upload = folder.newFile("upload.crt");
        FileUtils.copyFile(new File(dir, name + ".crt"), upload);
        certificates.importCertificate(name, upload, "secret");
        assertTrue(certificates.loadCertObject(keyFile, null) instanceof KeyPair);
    }

    @Test
    public void keyInPkcs8FormAsOpenSslWritesItIsImported() throws Exception {
        File dir = folder.getRoot();
        Certificates certificates = new Certificates(dir);
        String name = certificates.generateCertificate(PRINCIPAL, 1);
        File keyFile = new File(dir, name + ".key");
        KeyPair key = (KeyPair) certificates.loadCertObject(keyFile, null);
        FileUtils.writeStringToFile(keyFile, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(key.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n", "US-ASCII");

        assertTrue(certificates.loadCertObject(keyFile, null) instanceof PrivateKey);
    }
}
