/*
 * Verifies a detached CMS signature against separately supplied data. For each signer it hashes
 * the data with that signer's digest algorithm, rebuilds the CMS object around the hash, takes the
 * signer's certificate from the certificates embedded in the signature, and checks the signature
 * through the KALKAN provider. The result is true only when there is at least one signer and every
 * signer verifies. A missing certificate or a digest mismatch gives false; other failures
 * propagate as exceptions.
 */
package dbt.cryptomanager.core.verificators;

import java.security.MessageDigest;
import java.security.cert.CertStore;
import java.security.cert.X509Certificate;
import java.util.Collection;

import kz.gov.quaberex.kalkan.jce.provider.JDKMessageDigest;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignerDigestMismatchException;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformation;

public class DefaultSignatureVerificationAlgorithm implements SignatureVerificationAlgorithm {
    @Override
    public boolean verify(byte[] signature, byte[] signedData) throws Exception {
        // Parsed with null content only to read the signer list and embedded certificates; the
        // content is supplied per signer below.
        CMSSignedData cmsSignedData = new CMSSignedData((byte[]) null, signature);
        CertStore signersCertificates = cmsSignedData.getCertificatesAndCRLs("Collection", "KALKAN");
        Collection signerInfos = cmsSignedData.getSignerInfos().getSigners();
        if (signerInfos.isEmpty())
            return false;
        for (Object signerObject : signerInfos) {
            SignerInformation signerInfo = (SignerInformation) signerObject;
            String digestAlgOID = signerInfo.getDigestAlgOID();
            // The digest is chosen per signer from its own algorithm OID, so signers using
            // different hashes are each checked with the right one.
            MessageDigest messageDigest = JDKMessageDigest.getInstance(digestAlgOID, "KALKAN");
            messageDigest.reset();
            byte[] signedDataHash = messageDigest.digest(signedData);
            // Rebuilt with the computed hash as content, and the signer is taken from this object
            // so the hash is what gets verified.
            CMSSignedData cmsSignedDataWithHash = new CMSSignedData(signedDataHash, signature);
            Collection signers = cmsSignedDataWithHash.getSignerInfos().getSigners(signerInfo.getSID());
            // Only the first signer matching the SID is checked; an empty collection makes next()
            // throw NoSuchElementException.
            SignerInformation signer = (SignerInformation) signers.iterator().next();
            Collection certCollection = signersCertificates.getCertificates(signer.getSID());
            if (certCollection.isEmpty())
                return false;
            // Only the first matching certificate is used.
            X509Certificate signerCertificate = (X509Certificate) certCollection.iterator().next();
            try {
                if (!signer.verify(signerCertificate, "KALKAN"))
                    return false;
            } catch (CMSSignerDigestMismatchException e) {
                // the data is not the data that was signed
                return false;
            }
        }
        return true;
    }
}
