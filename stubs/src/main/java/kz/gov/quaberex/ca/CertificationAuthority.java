/*
 * Every certificate and every timestamp takes its serial number from one shared counter, so
 * serials never repeat within one instance. Certificates for end users carry issuer and OCSP
 * addresses on this instance's own port, which the system chooses. The OCSP handler answers
 * revoked for serials in the revoked set, and good otherwise. It echoes a nonce when the request
 * carries one. An unknown path gets status 404 and a failing request gets 500, both with no body.
 */
package kz.gov.quaberex.ca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Stand-in for the certification authority's servers, which can't be had here: a root CA of the
 * caller's name that issues RSA certificates in PKCS#12 key stores, and serves on 127.0.0.1 its
 * certificate (/ca.cer), OCSP (/ocsp) and timestamps (/tsp, Base64 in and out).
 */
public final class CertificationAuthority implements AutoCloseable {

    private static final String PROVIDER = "BC";
    private static final String SIGNATURE = "SHA256WithRSAEncryption";
    private static final long YEAR = 365L * 24 * 60 * 60 * 1000;

    private final AtomicLong serials = new AtomicLong();
    private final Set<BigInteger> revoked = ConcurrentHashMap.newKeySet();
    private final HttpServer server;
    private final String baseUrl;
    private final X509Name name;
    private final KeyPair keys;
    private final X509Certificate certificate;
    private final KeyPair timeStampKeys;
    private final X509Certificate timeStampCertificate;

    /**
     * Creates the CA named by an X.500 name such as "CN=Test CA (RSA)" and starts its servers.
     */
    public CertificationAuthority(String name) throws Exception {
        if (Security.getProvider(PROVIDER) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        this.name = new X509Name(name);
        keys = newKeys();
        certificate = issue(this.name, keys.getPublic(), true, null);
        timeStampKeys = newKeys();
        timeStampCertificate = issue(new X509Name("CN=Time Stamp Authority"), timeStampKeys.getPublic(), false,
                new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
        server.createContext("/", this::handle);
        server.start();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public String getTimeStampUrl() {
        return baseUrl + "/tsp";
    }

    /**
     * A new key and certificate for the subject, in PKCS#12 under the password; chain [certificate, CA].
     */
    public byte[] issuePkcs12(String subject, char[] password) throws Exception {
        KeyPair subjectKeys = newKeys();
        X509Certificate issued = issue(new X509Name(subject), subjectKeys.getPublic(), false, null);
        KeyStore store = KeyStore.getInstance("PKCS12", PROVIDER);
        store.load(null, null);
        store.setKeyEntry(subject, subjectKeys.getPrivate(), password, new Certificate[] {issued, certificate});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, password);
        return out.toByteArray();
    }

    /**
     * OCSP answers revoked for this serial number from now on.
     */
    public void revoke(BigInteger serialNumber) {
        revoked.add(serialNumber);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static KeyPair newKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    private X509Certificate issue(X509Name subject, PublicKey publicKey, boolean authority,
            ExtendedKeyUsage usage) throws Exception {
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
        generator.setSerialNumber(BigInteger.valueOf(serials.incrementAndGet()));
        generator.setIssuerDN(name);
        generator.setSubjectDN(subject);
        generator.setNotBefore(new Date(now - 60000));
        generator.setNotAfter(new Date(now + YEAR));
        generator.setPublicKey(publicKey);
        generator.setSignatureAlgorithm(SIGNATURE);
        generator.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(authority));
        if (usage != null) {
            generator.addExtension(X509Extensions.ExtendedKeyUsage, true, usage);
        }
        if (!authority) {
            generator.addExtension(X509Extensions.AuthorityInfoAccess, false, new DERSequence(new AccessDescription[] {
                new AccessDescription(AccessDescription.id_ad_caIssuers,
                        new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/ca.cer")),
                new AccessDescription(AccessDescription.id_ad_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, baseUrl + "/ocsp"))
            }));
        }
        return generator.generate(keys.getPrivate(), PROVIDER);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer = null;
        int status = 200;
        try {
            byte[] body = Streams.readAll(exchange.getRequestBody());
            switch (exchange.getRequestURI().getPath()) {
                case "/ca.cer":
                    answer = certificate.getEncoded();
                    break;
                case "/ocsp":
                    answer = ocsp(new OCSPReq(body));
                    break;
                case "/tsp":
                    answer = Base64.encode(timeStamp(new TimeStampRequest(Base64.decode(body))));
                    break;
                default:
                    status = 404;
            }
        } catch (Exception e) {
            status = 500;
        }
        exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
        if (answer != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        }
        exchange.close();
    }

    private byte[] ocsp(OCSPReq request) throws Exception {
        BasicOCSPRespGenerator generator = new BasicOCSPRespGenerator(keys.getPublic());
        for (Req single : request.getRequestList()) {
            CertificateID id = single.getCertID();
            generator.addResponse(id, revoked.contains(id.getSerialNumber())
                    ? new RevokedStatus(new Date(), CRLReason.keyCompromise) : CertificateStatus.GOOD);
        }
        X509Extensions extensions = request.getRequestExtensions();
        X509Extension nonce = extensions == null ? null
                : extensions.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            Hashtable<Object, X509Extension> echoed = new Hashtable<>();
            echoed.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonce);
            generator.setResponseExtensions(new X509Extensions(echoed));
        }
        return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, generator.generate(SIGNATURE,
                keys.getPrivate(), new X509Certificate[] {certificate}, new Date(), PROVIDER)).getEncoded();
    }

    private byte[] timeStamp(TimeStampRequest request) throws Exception {
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(timeStampKeys.getPrivate(),
                timeStampCertificate, TSPAlgorithms.SHA256, "2.999.1");
        return new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED)
                .generate(request, BigInteger.valueOf(serials.incrementAndGet()), new Date(), PROVIDER).getEncoded();
    }
}
