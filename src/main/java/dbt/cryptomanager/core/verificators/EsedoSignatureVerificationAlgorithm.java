/*
 * Verifies a CMS signature whose content is either embedded in the signature or passed separately
 * as signedData. Each call adds two algorithm aliases to the provider from ProviderManager and
 * adds it to the JCA provider list, logging and carrying on if that fails. The CMS object is then
 * rebuilt with its content, and every signer must have at least one certificate in the embedded
 * store and verify against every certificate matching its identifier. True is returned only when
 * there is at least one signer and none fails.
 */
package dbt.cryptomanager.core.verificators;

import dbt.cryptomanager.core.ProviderManager;
import dbt.cryptomanager.core.log.LoggingPoint;

import java.security.Provider;
import java.security.Security;
import java.security.cert.CertStore;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignerDigestMismatchException;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformationStore;

public class EsedoSignatureVerificationAlgorithm implements SignatureVerificationAlgorithm {
    @Override
    public boolean verify(byte[] signature, byte[] signedData) throws Exception {
        Provider provider = ProviderManager.getProvider();

        try {
            // Maps a signature name built from two KNCA OIDs to ECGOST34310, and a digest name
            // built from the test parameter set OID to GOST3411, so the provider can resolve these
            // names during verification.
            provider.put("Alg.Alias.Signature." + KNCAObjectIdentifiers.gost34311_95_TestParamSet + "with" +
                            KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004,
                    "ECGOST34310");
            provider.put("Alg.Alias.MessageDigest." + KNCAObjectIdentifiers.gost34311_95_TestParamSet,
                    "GOST3411");
            // Runs on every call; Security.addProvider returns -1 rather than failing when a
            // provider of that name is already installed.
            Security.addProvider(provider);
        } catch (Exception e) {
            LoggingPoint.log("Could not add signature algorithm!");
            e.printStackTrace();
        }

        CMSSignedData cms = new CMSSignedData(signature);
        // Attached content decides which branch supplies the data; when content is embedded,
        // signedData is ignored.
        boolean isAttachedContent = cms.getSignedContent() != null;

        if (isAttachedContent) {
            cms = new CMSSignedData(cms.getEncoded());
        } else {
            CMSProcessableByteArray data = new CMSProcessableByteArray(signedData);
            // Detached case: the supplied bytes become the content the signers are checked
            // against.
            cms = new CMSSignedData(data, cms.getEncoded());
        }

        SignerInformationStore signers = cms.getSignerInfos();
        CertStore certs = cms.getCertificatesAndCRLs("Collection", provider.getName());

        if (signers.getSigners().isEmpty()) {
            return false;
        }

        for (Object signerObject : signers.getSigners()) {
            SignerInformation signer = (SignerInformation) signerObject;
            X509CertSelector signerId = signer.getSID();

            Collection certCollection = certs.getCertificates(signerId);
            if (certCollection.isEmpty()) {
                return false;
            }

            // Unlike taking just the first certificate, each certificate matching the signer must
            // verify, so one failing match gives false.
            for (Object aCertCollection : certCollection) {
                X509Certificate cert = (X509Certificate) aCertCollection;

                boolean verifyResult;
                try {
                    verifyResult = signer.verify(cert, provider.getName());
                } catch (CMSSignerDigestMismatchException e) {
                    // the data is not the data that was signed
                    verifyResult = false;
                }
                if (!verifyResult) {
                    return false;
                }
            }
        }

        return true;
    }
}
