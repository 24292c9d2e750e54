/*
 * Verifies a raw signature: from Base64 text of a certificate, a signature and the signed bytes,
 * it loads the KALKAN provider, chooses a digest name from the certificate's signature OID, joins
 * it with "with" and that OID, and checks the signature against the certificate's public key.
 */
package dbt.cryptomanager.core.utils;

import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.quaberex.provider.utils.ProviderUtil;
import kz.gov.quaberex.provider.utils.X509Util;

public class ClearSignVerificator {
    public static boolean check(String certificate, String sign, String signedData) throws Exception {
        Provider provider = ProviderUtil.loadKalkanProvider();
        // Aliases map a name built from these identifiers to the ECGOST34310 signature and
        // GOST3411 digest.
        provider.put("Alg.Alias.Signature." + KNCAObjectIdentifiers.gost34311_95_TestParamSet + "with" + KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004, "ECGOST34310");
        provider.put("Alg.Alias.MessageDigest." + KNCAObjectIdentifiers.gost34311_95_TestParamSet, "GOST3411");
        // addProvider adds nothing when a provider with the same name is already registered.
        Security.addProvider(provider);
        X509Certificate cert = X509Util.getX509Certificate(Base64.getDecoder().decode(certificate), provider);
        String digestName = extractSignAlgorithm(cert);
        // For a sha256WithRSAEncryption certificate this is DIGEST_SHA256, then "with", then that
        // same OID.
        String signatureName = digestName + "with" + cert.getSigAlgOID();
        Signature sig = CMSSignedHelper.INSTANCE.getSignatureInstance(signatureName, "KALKAN");
        sig.initVerify(cert.getPublicKey());
        // Each Base64 input that is malformed throws IllegalArgumentException out of check.
        sig.update(Base64.getDecoder().decode(signedData));
        // Returns false for a non-matching signature; a badly encoded one may throw
        // SignatureException instead.
        return sig.verify(Base64.getDecoder().decode(sign));
    }

    /**
     * The three known OIDs are tested in order; any other OID falls back to DIGEST_GOST3411_GT.
     */
    private static String extractSignAlgorithm(X509Certificate certificate) {
        String algorithm;
        if (certificate
                .getSigAlgOID()
                .equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            algorithm = CMSSignedDataGenerator.DIGEST_SHA1;
        } else if (certificate
                .getSigAlgOID()
                .equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId())) {
            algorithm = CMSSignedDataGenerator.DIGEST_SHA256;
        } else if (certificate
                .getSigAlgOID()
                .equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId())) {
            algorithm = CMSSignedDataGenerator.DIGEST_GOST34311_95;
        } else {
            algorithm = CMSSignedDataGenerator.DIGEST_GOST3411_GT;
        }
        return algorithm;
    }
}
