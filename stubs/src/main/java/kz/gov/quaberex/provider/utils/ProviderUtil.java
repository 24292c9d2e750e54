package kz.gov.quaberex.provider.utils;

import java.security.Provider;
import java.security.Security;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

/**
 * Stand-in for the KALKAN library's provider helper.
 */
public final class ProviderUtil {

    private ProviderUtil() {
    }

    /**
     * The registered "KALKAN" provider, or a new one the caller may register.
     */
    public static Provider loadKalkanProvider() {
        Provider provider = Security.getProvider("KALKAN");
        return provider != null ? provider : new KalkanProvider();
    }
}
