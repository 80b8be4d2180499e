/*
 * Tests CertificateUtils by building a CA certificate, issuing a leaf certificate from it, and
 * checking the results both as returned X509Certificate objects and after reloading the PKCS12
 * bytes that were written out. Helpers create the CA keystore in memory and generate fresh RSA key
 * pairs, so each test sets up its own inputs. The last test runs main and reads the files it
 * writes.
 */
package com.bradetor.security.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.junit.Test;

public class CertificateUtilsTest {
    private static final char[] PASSWORD = "secret".toCharArray();
    private static final String CA_NAME = "Test CA";
    private static final X500Name CA_DN = new X500Name("C=CN, O=Test, CN=" + CA_NAME);

    /**
     * Reads a PKCS12 keystore from the stream with the given password, which must match the one
     * used when it was written.
     */
    private static KeyStore load(InputStream in, char[] password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(in, password);
        return keyStore;
    }

    /**
     * Builds a one-year CA, writes it to memory and reloads it, so callers get the CA certificate
     * and private key from a keystore under the alias CA_NAME.
     */
    private static KeyStore buildCA() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CertificateUtils.buildCACert(CA_DN, 365, out, PASSWORD);
        return load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
    }

    /**
     * Each call generates a new 2048-bit RSA key pair, so no two tests share keys.
     */
    private static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(2048);
        return keyGen.generateKeyPair();
    }

    @Test
    public void buildCACertMakesSelfSignedRootAndExportsIt() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        X509Certificate cert = CertificateUtils.buildCACert(CA_DN, 30, out, PASSWORD);

        // verify throws unless the signature checks against the certificate's own public key,
        // which proves it is self-signed.
        cert.verify(cert.getPublicKey());
        assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        // getBasicConstraints returns -1 for a non-CA certificate, so any other value marks a CA.
        assertNotEquals(-1, cert.getBasicConstraints());
        // The validity span must be exactly 30 days: 30 × 86,400,000 = 2,592,000,000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(30), cert.getNotAfter().getTime() - cert.getNotBefore().getTime());

        KeyStore keyStore = load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
        assertTrue(keyStore.isKeyEntry(CA_NAME));
        assertEquals(cert, keyStore.getCertificate(CA_NAME));
        assertTrue(keyStore.getKey(CA_NAME, PASSWORD) instanceof PrivateKey);
    }

    @Test
    public void buildCACertUsesGivenKeySerialAndDatesWithoutExport() throws Exception {
        KeyPair keypair = newKeyPair();
        BigInteger serial = BigInteger.valueOf(123456789L);
        // Fixed instants 100,000,000,000 ms apart, so the test can check that the dates are copied
        // exactly rather than computed from the current time.
        Date notBefore = new Date(1700000000000L);
        Date notAfter = new Date(1800000000000L);

        // Passing null for both the stream and the password asks for a certificate without any
        // keystore export.
        X509Certificate cert = CertificateUtils.buildCACert(keypair, serial, new X500Name("CN=Own Key CA"), notBefore, notAfter, null, null);

        assertEquals(keypair.getPublic(), cert.getPublicKey());
        assertEquals(serial, cert.getSerialNumber());
        assertEquals(notBefore, cert.getNotBefore());
        assertEquals(notAfter, cert.getNotAfter());
    }

    @Test
    public void buildCertIsSignedByCAAndExportsChain() throws Exception {
        KeyStore caStore = buildCA();
        X509Certificate ca = (X509Certificate) caStore.getCertificate(CA_NAME);
        PrivateKey caKey = (PrivateKey) caStore.getKey(CA_NAME, PASSWORD);
        // The validity runs from now to 10 days later, which is 864,000,000 ms.
        Date notBefore = new Date(System.currentTimeMillis());
        Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(10));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        KeyPair keypair = newKeyPair();

        X509Certificate cert = CertificateUtils.buildCert(ca, caKey, keypair, BigInteger.TEN, new X500Name("C=CN, CN=Leaf"), notBefore, notAfter, out, PASSWORD);

        cert.verify(ca.getPublicKey());
        assertEquals(ca.getSubjectX500Principal(), cert.getIssuerX500Principal());
        assertEquals(-1, cert.getBasicConstraints());
        // List equality depends on order, so code signing must come before client authentication.
        assertEquals(Arrays.asList(KeyPurposeId.id_kp_codeSigning.getId(), KeyPurposeId.id_kp_clientAuth.getId()), cert.getExtendedKeyUsage());

        KeyStore keyStore = load(new ByteArrayInputStream(out.toByteArray()), PASSWORD);
        // The chain must hold the leaf first and then the CA, stored under the leaf subject's CN.
        assertArrayEquals(new Certificate[]{cert, ca}, keyStore.getCertificateChain("Leaf"));
        assertEquals(keypair.getPrivate(), keyStore.getKey("Leaf", PASSWORD));
    }

    @Test
    public void mainWritesCAAndIssuedCertificate() throws Exception {
        // mkdirs makes sure a directory named D: exists; it does nothing if it is already there.
        new File("D:").mkdirs();

        CertificateUtils.main(new String[0]);

        KeyStore caStore;
        try (FileInputStream in = new FileInputStream("D:/License Authorization CA.pfx")) {
            caStore = load(in, "111111".toCharArray());
        }
        X509Certificate ca = (X509Certificate) caStore.getCertificate("Sample License Authorization CA");
        assertTrue(new File("D:/Example Corp.pfx").isFile());
        try (FileInputStream in = new FileInputStream("D:/Example Corp.cer")) {
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            // The issued .cer file must verify against the CA key read from the .pfx that main
            // wrote.
            cert.verify(ca.getPublicKey());
        }
    }
}
