package kz.gov.quaberex.reference;

import java.security.cert.X509Certificate;

/**
 * Stand-in for the KALKAN library's key store entry: alias, key algorithm and certificate (null if none).
 */
public class KeyStoreEntry {

    private final String alias;
    private final String algorithm;
    private final X509Certificate certificate;

    public KeyStoreEntry(String alias, String algorithm, X509Certificate certificate) {
        this.alias = alias;
        this.algorithm = algorithm;
        this.certificate = certificate;
    }

    public String getAlias() {
        return alias;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
