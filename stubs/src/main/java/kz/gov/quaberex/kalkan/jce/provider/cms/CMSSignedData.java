package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;

/**
 * Stand-in for the KALKAN library's CMS signed data: Bouncy Castle's, plus a detached signature
 * whose content digest is given.
 */
public class CMSSignedData extends org.bouncycastle.cms.CMSSignedData {

    public CMSSignedData(byte[] signature) throws CMSException {
        super(signature);
    }

    public CMSSignedData(CMSProcessable content, byte[] signature) throws CMSException {
        super(content, signature);
    }

    public CMSSignedData(CMSProcessable content, ContentInfo contentInfo) {
        super(content, contentInfo);
    }

    /**
     * A detached signature whose content digest is given; null gives none.
     */
    public CMSSignedData(byte[] contentDigest, byte[] signature) throws CMSException {
        super(digestsByAlgorithm(contentDigest, signature), signature);
    }

    private static Map<String, byte[]> digestsByAlgorithm(byte[] contentDigest, byte[] signature)
            throws CMSException {
        if (contentDigest == null) {
            return null;
        }
        Map<String, byte[]> digests = new HashMap<>();
        try {
            ContentInfo contentInfo = ContentInfo.getInstance(ASN1Object.fromByteArray(signature));
            Enumeration<?> algorithms = SignedData.getInstance(contentInfo.getContent())
                    .getDigestAlgorithms().getObjects();
            while (algorithms.hasMoreElements()) {
                digests.put(AlgorithmIdentifier.getInstance(algorithms.nextElement()).getObjectId().getId(),
                        contentDigest);
            }
        } catch (IOException e) {
            throw new CMSException("Malformed signature", e);
        }
        return digests;
    }
}
