/*
 * Gives access to an X.509 certificate and a private key as a pair.
 */
package dbt.cryptomanager.core.keys;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * The type Key loader.
 */
public interface KeyLoader {
    X509Certificate getCertificate();

    PrivateKey getPrivateKey();
}
