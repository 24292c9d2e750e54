package dbt.cryptomanager.core.utils;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;

/**
 * Looks up the signature engines of a provider.
 */
final class CMSSignedHelper {

    /**
     * The helper has no state, so one shared instance serves every caller.
     */
    static final CMSSignedHelper INSTANCE = new CMSSignedHelper();

    private CMSSignedHelper() {
    }

    /**
     * The signature of that name from that provider.
     */
    Signature getSignatureInstance(String algorithm, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        // If no provider of that name is registered, this throws NoSuchProviderException, so the
        // provider must be set up first.
        return Signature.getInstance(algorithm, provider);
    }
}
