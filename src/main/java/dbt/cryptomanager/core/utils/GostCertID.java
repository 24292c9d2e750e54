package dbt.cryptomanager.core.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.DERInteger;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.ocsp.CertID;
import kz.gov.quaberex.kalkan.asn1.x509.AlgorithmIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectPublicKeyInfo;
import kz.gov.quaberex.kalkan.jce.PrincipalUtil;
import kz.gov.quaberex.kalkan.jce.X509Principal;
import kz.gov.quaberex.kalkan.ocsp.CertificateID;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;

/**
 * The type Gost cert id.
 */
final class GostCertID {
    /**
     * OCSP CertID: a certificate serial number plus hashes of its issuer's name and key.
     */
    private final CertID id;

    /**
     * Instantiates a new Gost cert id.
     *
     * @param issuerCert the issuer cert
     * @param number     the number
     * @throws OCSPException the ocsp exception
     */
    public GostCertID(X509Certificate issuerCert, BigInteger number) throws OCSPException {
        // The hash OID is also passed to MessageDigest for both the name hash and the key hash.
        AlgorithmIdentifier hashAlg = new AlgorithmIdentifier(
                new DERObjectIdentifier(CertificateID.HASH_GOST34311),
                new DERObjectIdentifier("1.2.398.3.10.1.3.1.1.0")
        );
        this.id = createCertID(hashAlg, issuerCert, new DERInteger(number));
    }

    /**
     * To asn 1 object cert id.
     *
     * @return the cert id
     */
    public CertID toASN1Object() {
        return this.id;
    }

    /**
     * Hash code int.
     *
     * @return the int
     */
    @Override
    public int hashCode() {
        // Derived from the DER object, so IDs with the same content give the same hash.
        return this.id.getDERObject().hashCode();
    }

    /**
     * Create cert id cert id.
     *
     * @param hashAlg      the hash alg
     * @param issuerCert   the issuer cert
     * @param serialNumber the serial number
     * @return the cert id
     * @throws OCSPException the ocsp exception
     */
    private static CertID createCertID(AlgorithmIdentifier hashAlg,
                                       X509Certificate issuerCert, DERInteger serialNumber) throws OCSPException {
        try {
            String hashAlgorithm = hashAlg.getObjectId().getId();

            DEROctetString issuerNameHash = generateIssuerNameHash(hashAlgorithm, issuerCert);
            DEROctetString issuerKeyHash = generateIssuerKeyHash(hashAlgorithm, issuerCert);

            return new CertID(hashAlg, issuerNameHash, issuerKeyHash, serialNumber);
        } catch (Exception e) {
            // Any failure while hashing is wrapped, so callers see only OCSPException.
            throw new OCSPException("problem creating ID: " + e, e);
        }
    }

    /**
     * Generate issuer name hash der octet string.
     *
     * @param hashAlg     the hash alg
     * @param certificate the certificate
     * @return the der octet string
     * @throws Exception the exception
     */
    private static DEROctetString generateIssuerNameHash(String hashAlg, X509Certificate certificate)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance(hashAlg, "KALKAN");
        // Hashes the subject of issuerCert, which is the issuer name of the certificate being
        // checked. issuerCert must therefore be the issuer, not the checked certificate.
        X509Principal issuerName =
                PrincipalUtil.getSubjectX509Principal(certificate);
        byte[] digestEncoded = digest
                .digest(issuerName.getEncoded());
        return new DEROctetString(digestEncoded);
    }

    /**
     * Generate issuer key hash der octet string.
     *
     * @param hashAlg     the hash alg
     * @param certificate the certificate
     * @return the der octet string
     * @throws Exception the exception
     */
    private static DEROctetString generateIssuerKeyHash(String hashAlg, X509Certificate certificate)
            throws Exception {
        MessageDigest digest = MessageDigest.getInstance(hashAlg, "KALKAN");
        PublicKey issuerKey = certificate.getPublicKey();
        ASN1InputStream aIn = new ASN1InputStream(issuerKey.getEncoded());
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(aIn.readObject());
        // Drops a two-byte header from the key bits before hashing. A 66-byte value has its last
        // 64 bytes hashed. This assumes a one-byte length.
        byte[] bytes = extractValueFromAsn1Object(info.getPublicKeyData().getBytes());
        return new DEROctetString(digest.digest(bytes));
    }

    /**
     * Extract value from asn 1 object byte [ ].
     *
     * @param asn1Object the asn 1 object
     * @return the byte [ ]
     * @throws Exception the exception
     */
    private static byte[] extractValueFromAsn1Object(byte[] asn1Object) throws Exception {
        // Fewer than 2 bytes cannot hold the header, so the input is rejected.
        if (asn1Object.length < 2) {
            throw new Exception("Array not have valid size!");
        }
        byte[] newBuffer = new byte[asn1Object.length - 2];
        System.arraycopy(asn1Object, 2, newBuffer, 0, asn1Object.length - 2);
        return newBuffer;
    }
}
