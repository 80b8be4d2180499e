package com.bradetor.security.x509;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.PolicyQualifierId;
import org.bouncycastle.asn1.x509.PolicyQualifierInfo;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * <p>
 * 使用BC兼容包(bcprov-jdk15on)生成证书。官网：https://www.bouncycastle.org/
 * </p>
 */
public class CertificateUtils {
    /**
     * Static methods only; no instances.
     */
    private CertificateUtils() {
    }

    /**
     * <p>
     * 构建CA根证书
     * </p>
     *
     * @param subjectDN   证书主题
     * @param validity    证书有效期，单位：天
     * @param stream      pc12格式数字证书输出流，如果为null则不导出
     * @param password    pc12格式数字证书口令，如果{@code stream}为null则不用传递此参数
     * @return 返回构建好的根证书
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws OperatorCreationException
     * @throws CertificateException
     * @throws KeyStoreException
     */
    public static X509Certificate buildCACert(X500Name subjectDN, int validity, OutputStream stream, char[] password) throws NoSuchAlgorithmException, IOException, OperatorCreationException, CertificateException, KeyStoreException {
        // 获取RSA密钥字对
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // 指定密钥长度，随机源
        keyGen.initialize(2048, new SecureRandom());
        // A new key pair is made on each call. The private key leaves this method only through the
        // PKCS12 export.
        KeyPair keypair = keyGen.generateKeyPair();

        // 证书有效期
        Date notBefore = new Date(System.currentTimeMillis());
        // For 365 days this adds 31,536,000,000 ms. A negative validity puts notAfter before
        // notBefore.
        Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(validity));

        // 唯一序列号
        BigInteger serial = BigInteger.valueOf(Math.abs(new Random().nextInt()));

        // Subject and issuer are the same DN, so the result is self-signed.
        return buildCACert(keypair, serial, subjectDN, notBefore, notAfter, stream, password);
    }

    /**
     * <p>
     * 构建CA根证书
     * </p>
     *
     * @param keypair     RSA密钥对
     * @param serial      唯一序列号
     * @param subjectDN   证书主题
     * @param notBefore   证书开始生效时间点
     * @param notAfter    证书结束生效时间点
     * @param stream      pc12格式数字证书输出流，如果为null则不导出
     * @param password    pc12格式数字证书口令，如果{@code stream}为null则不用传递此参数
     * @return 返回构建好的根证书
     * @throws IOException
     * @throws OperatorCreationException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public static X509Certificate buildCACert(KeyPair keypair, BigInteger serial, X500Name subjectDN, Date notBefore, Date notAfter, OutputStream stream, char[] password) throws IOException, OperatorCreationException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // 公钥
        PublicKey publicKey = keypair.getPublic();
        // 私钥
        PrivateKey privateKey = keypair.getPrivate();

        // 公钥ID、授权公钥ID生成器
        JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();

        // 构建X.509公钥证书生成器
        X509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(subjectDN, serial, notBefore, notAfter, subjectDN, publicKey);
        // 公钥ID
        v3CertGen.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(publicKey));
        // 设置为CA证书
        v3CertGen.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        // 授权公钥ID
        v3CertGen.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(publicKey));
        // 为该证书定义一些标准的用途
        v3CertGen.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.keyAgreement | KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
        // The extended key usage extension indicates one or more purposes for which the certified public key may be used, in addition to or in place of the basic purposes indicated in the key usage extension.
        KeyPurposeId[] usages = new KeyPurposeId[2];
        usages[0] = KeyPurposeId.id_kp_codeSigning;
        usages[1] = KeyPurposeId.id_kp_clientAuth;
        // Marked critical, so a verifier that does not understand this extension must reject the
        // certificate; use is limited to code signing and client authentication.
        v3CertGen.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(usages));
        // 开发商址
        PolicyQualifierInfo policyQualifierInfo = new PolicyQualifierInfo("http://www.vendor.example");
        // The CPS qualifier id is used as the policy identifier here.
        PolicyInformation policyInformation = new PolicyInformation(PolicyQualifierId.id_qt_cps, new DERSequence(policyQualifierInfo));
        CertificatePolicies certificatePolicies = new CertificatePolicies(policyInformation);
        v3CertGen.addExtension(Extension.certificatePolicies, false, certificatePolicies);

        // 用CA私钥签名
        ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(privateKey);

        // 构建CA根证书
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(v3CertGen.build(signer));

        // 存储为一个pfx文件
        if (stream != null) {
            // load(null, null) creates an empty store; store() fails with KeyStoreException on a
            // keystore that was never loaded.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            RDN[] rdns = subjectDN.getRDNs();
            // The alias is the first value of the last RDN, so with the builder order in testCA it
            // is the CN "Sample License Authorization CA", the alias testCert looks up. A subject
            // with no RDNs makes rdns.length - 1 equal -1 and throws
            // ArrayIndexOutOfBoundsException.
            String alias = IETFUtils.valueToString(rdns[rdns.length - 1].getFirst().getValue());
            // The chain holds only the certificate itself because it is self-signed.
            keyStore.setKeyEntry(alias, privateKey, password, new X509Certificate[]{cert});
            keyStore.store(stream, password);
        }

        // The certificate is returned whether or not it was exported. The caller owns the stream,
        // which this method never closes.
        return cert;
    }

    /**
     * <p>
     * 构建证书
     * </p>
     *
     * @param issuer            CA根证书
     * @param issuerPrivateKey  CA根证书私钥
     * @param keypair           RSA密钥对
     * @param serial            唯一序列号
     * @param subjectDN         证书主题
     * @param notBefore         证书开始生效时间点
     * @param notAfter          证书结束生效时间点
     * @param stream            pc12格式数字证书输出流，如果为null则不导出
     * @param password          pc12格式数字证书口令，如果{@code stream}为null则不用传递此参数
     * @return 返回构建好的证书
     * @throws IOException
     * @throws OperatorCreationException
     * @throws CertificateException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public static X509Certificate buildCert(X509Certificate issuer, PrivateKey issuerPrivateKey, KeyPair keypair, BigInteger serial, X500Name subjectDN, Date notBefore, Date notAfter, OutputStream stream, char[] password) throws IOException, OperatorCreationException, CertificateException, KeyStoreException, NoSuchAlgorithmException {
        // 公钥
        PublicKey publicKey = keypair.getPublic();
        // 私钥
        PrivateKey privateKey = keypair.getPrivate();

        // 构建X.509公钥证书生成器
        X509v3CertificateBuilder v3CertGen = new JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subjectDN, publicKey);
        // 公钥ID
        v3CertGen.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(publicKey.getEncoded()));
        // The extended key usage extension indicates one or more purposes for which the certified public key may be used, in addition to or in place of the basic purposes indicated in the key usage extension.
        KeyPurposeId[] usages = new KeyPurposeId[2];
        usages[0] = KeyPurposeId.id_kp_codeSigning;
        usages[1] = KeyPurposeId.id_kp_clientAuth;
        // Unlike the CA certificate, no basic constraints, key usage or authority key identifier
        // are added here.
        v3CertGen.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(usages));
        // 开发商址
        PolicyQualifierInfo policyQualifierInfo = new PolicyQualifierInfo("http://www.vendor.example");
        // The leaf uses a fixed policy OID, while the CA certificate uses the CPS qualifier id as
        // its policy identifier.
        PolicyInformation policyInformation = new PolicyInformation(new ASN1ObjectIdentifier("2.16.840.1.114412.4.1.1"), new DERSequence(policyQualifierInfo));
        CertificatePolicies certificatePolicies = new CertificatePolicies(policyInformation);
        v3CertGen.addExtension(Extension.certificatePolicies, false, certificatePolicies);

        // 用CA私钥签名
        ContentSigner signer = new JcaContentSignerBuilder("SHA256WithRSAEncryption").build(issuerPrivateKey);

        // 构建证书
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(v3CertGen.build(signer));

        // 存储为一个pfx文件
        if (stream != null) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(null, null);
            RDN[] rdns = subjectDN.getRDNs();
            String alias = IETFUtils.valueToString(rdns[rdns.length - 1].getFirst().getValue());
            // The key entry is protected with the same password as the store.
            // The chain lists the new certificate first and the issuer after it, since a key
            // entry's chain must start with the certificate for that private key.
            keyStore.setKeyEntry(alias, privateKey, password, new X509Certificate[]{cert, issuer});
            keyStore.store(stream, password);
        }

        return cert;
    }

    public static void main(String[] args) throws Exception {
        // testCA must run before testCert, which loads the CA file it writes.
        testCA();

        testCert();
    }

    protected static void testCA() {
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);

        // 国家
        nameBuilder.addRDN(BCStyle.C, "CN");
        // 省份
        nameBuilder.addRDN(BCStyle.ST, "guangdong");
        // 城市
        nameBuilder.addRDN(BCStyle.L, "guangzhou");
        // 涉及单位
        nameBuilder.addRDN(BCStyle.O, "Sample Vendor Co., Ltd");
        // 通用名称
        nameBuilder.addRDN(BCStyle.CN, "Sample License Authorization CA");

        try (FileOutputStream fos = new FileOutputStream("D:/License Authorization CA.pfx")) {
            CertificateUtils.buildCACert(nameBuilder.build(), 365, fos, "111111".toCharArray());
            fos.flush();
        } catch (Exception e) {
            // Rethrown so main stops before testCert loads a missing or stale CA file.
            throw new IllegalStateException(e);
        }
    }

    protected static void testCert() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // This reads the file written by testCA, so testCA must have run and succeeded first.
        try (FileInputStream fis = new FileInputStream("D:/License Authorization CA.pfx")) {
            keyStore.load(fis, "111111".toCharArray());
        }
        String alias = "Sample License Authorization CA";
        X509Certificate issuer = (X509Certificate) keyStore.getCertificate(alias);
        // buildCACert protects the CA key entry with the store password.
        PrivateKey issuerPrivateKey = (PrivateKey) keyStore.getKey(alias, "111111".toCharArray());

        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        // 国家
        nameBuilder.addRDN(BCStyle.C, "CN");
        // 省份
        nameBuilder.addRDN(BCStyle.ST, "guangdong");
        // 城市
        nameBuilder.addRDN(BCStyle.L, "guangzhou");
        // 通用名称
        nameBuilder.addRDN(BCStyle.CN, "Example Corp");

        X500Name subjectDN = nameBuilder.build();

        // 证书有效期
        Date notBefore = new Date(System.currentTimeMillis());
        // 365 days equals 31,536,000,000 ms after now.
        Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(365));

        // 获取RSA密钥字对
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        // 指定密钥长度，随机源
        keyGen.initialize(2048, new SecureRandom());
        KeyPair keypair = keyGen.generateKeyPair();

        // 唯一序列号
        BigInteger serial = BigInteger.valueOf(Math.abs(new Random().nextInt()));
        // Declared outside the try so the certificate is still usable after the pfx stream closes;
        // the PEM export runs only if the pfx write succeeded.
        X509Certificate cert;
        try (FileOutputStream fos = new FileOutputStream("D:/Example Corp.pfx")) {
            cert = CertificateUtils.buildCert(issuer, issuerPrivateKey, keypair, serial, subjectDN, notBefore, notAfter, fos, "111111".toCharArray());
            fos.flush();
        }

        // 导出PEM格式证书
        PemObject pemObject = new PemObject("CERTIFICATE", cert.getEncoded());

        // Writes the DER bytes Base64-encoded between CERTIFICATE markers.
        try (FileWriter fw = new FileWriter("D:/Example Corp.cer"); PemWriter pemWriter = new PemWriter(fw)) {
            pemWriter.writeObject(pemObject);
        }
    }
}
