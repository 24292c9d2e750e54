package kz.gov.quaberex.kalkan.ocsp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ocsp.CertID;
import org.bouncycastle.ocsp.OCSPException;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

/**
 * Stand-in for the KALKAN library's OCSP certificate ID: Bouncy Castle's, plus the GOST 34.311-95 hash.
 */
public class CertificateID extends org.bouncycastle.ocsp.CertificateID {

    public static final String HASH_GOST34311 = KNCAObjectIdentifiers.gost34311_95.getId();

    public CertificateID(String hashAlgorithm, X509Certificate issuerCert, BigInteger number, String provider)
            throws OCSPException {
        super(hashAlgorithm, issuerCert, number, provider);
    }

    public CertificateID(CertID id) {
        super(id);
    }
}
