/*
 * Checks raw signatures, certificate conversion and digests. ClearSignVerificator.check takes a
 * Base64 certificate, a Base64 raw signature and Base64 data, and must accept only a signature
 * over those same data. CertificateConverter must give the same Base64 after a round trip.
 * DigestUtil must choose its digest by OID.
 */
package dbt.cryptomanager.core.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dbt.cryptomanager.core.Fixture;
import dbt.cryptomanager.core.keys.KeyLoaderImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import org.junit.Test;

public class ClearSignVerificatorTest {

    private static final byte[] DATA = "raw data".getBytes(StandardCharsets.UTF_8);

    @Test
    public void rawSignatureIsCheckedAgainstTheCertificate() throws Exception {
        KeyLoaderImpl user = Fixture.user();
        String certificate = CertificateConverter.fromCertificateToBase64String(user.getCertificate());
        Base64.Encoder encoder = Base64.getEncoder();

        // The signature here is a raw signature from the local sign helper, not a CMS structure.
        assertTrue(ClearSignVerificator.check(certificate, encoder.encodeToString(sign(user, DATA)),
                encoder.encodeToString(DATA)));
        // The signature covers the single byte 1 rather than DATA, so check must return false.
        assertFalse(ClearSignVerificator.check(certificate, encoder.encodeToString(sign(user, new byte[] {1})),
                encoder.encodeToString(DATA)));
    }

    @Test
    public void certificateSurvivesBase64RoundTrip() throws Exception {
        String encoded = CertificateConverter.fromCertificateToBase64String(Fixture.user().getCertificate());
        // The comparison is between re-encoded strings, so the DER bytes must survive decoding
        // unchanged.
        assertEquals(encoded, CertificateConverter.fromCertificateToBase64String(
                CertificateConverter.fromBase64ToCertificate(encoded)));
    }

    @Test
    public void digestFollowsTheAlgorithmOid() throws Exception {
        // Called only to register the provider before DigestUtil runs.
        Fixture.authority();
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA),
                DigestUtil.digestData(CMSSignedDataGenerator.DIGEST_SHA256, DATA));
        // No reference GOST digest is available here, so only the 32-byte length is checked.
        assertEquals(32, DigestUtil.digestData(KNCAObjectIdentifiers.gost34311_95.getId(), DATA).length);
    }

    private static byte[] sign(KeyLoaderImpl user, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(user.getPrivateKey());
        signature.update(data);
        return signature.sign();
    }
}
