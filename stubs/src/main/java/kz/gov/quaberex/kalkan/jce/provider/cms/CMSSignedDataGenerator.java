package kz.gov.quaberex.kalkan.jce.provider.cms;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessable;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

/**
 * Stand-in for the KALKAN library's CMS generator: Bouncy Castle's, with the GOST digest names and a
 * result of the KALKAN signed data type.
 */
public class CMSSignedDataGenerator extends org.bouncycastle.cms.CMSSignedDataGenerator {

    public static final String DIGEST_GOST34311_95 = KNCAObjectIdentifiers.gost34311_95.getId();

    public static final String DIGEST_GOST3411_GT = DIGEST_GOST3411;

    @Override
    public CMSSignedData generate(CMSProcessable content, boolean encapsulate, String sigProvider)
            throws NoSuchAlgorithmException, NoSuchProviderException, CMSException {
        org.bouncycastle.cms.CMSSignedData signed = super.generate(content, encapsulate, sigProvider);
        return new CMSSignedData(signed.getSignedContent(), signed.getContentInfo());
    }
}
