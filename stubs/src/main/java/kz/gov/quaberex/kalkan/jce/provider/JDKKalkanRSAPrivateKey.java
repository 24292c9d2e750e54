package kz.gov.quaberex.kalkan.jce.provider;

import java.security.PrivateKey;

/**
 * Stand-in for the KALKAN library's RSA private key of its native engine: the key's PKCS#8 bytes.
 */
public class JDKKalkanRSAPrivateKey implements PrivateKey {

    private final byte[] encoded;

    public JDKKalkanRSAPrivateKey(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public byte[] getEncoded() {
        return encoded.clone();
    }
}
