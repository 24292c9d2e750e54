/*
 * Registers one KalkanProvider instance with java.security.Security on the first init call and
 * returns it afterwards; getProvider returns null until init has run.
 */
package dbt.cryptomanager.core;

import java.security.Provider;
import java.security.Security;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;

public class ProviderManager {

    private static Provider provider;

    public static void init() {
        if (provider == null) {
            provider = new KalkanProvider();
            Security.addProvider(provider);
        }
    }

    public static Provider getProvider() {
        return provider;
    }
}
