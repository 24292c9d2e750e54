package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;

/**
 * Stand-in for a hardware token (a device, not rebuilt): its storage type, PIN, one key entry and its
 * public information such as "IIN" and "FULLNAME".
 */
public final class AKToken {

    private static final int RETRIES = 10;

    public final String storageName;
    public final String alias;
    public final PrivateKey key;
    public final X509Certificate certificate;
    private final char[] pin;
    private final Map<String, String> publicInfo;
    private int retryCount = RETRIES;

    public AKToken(String storageName, char[] pin, String alias, PrivateKey key, X509Certificate certificate,
            Map<String, String> publicInfo) {
        this.storageName = storageName;
        this.pin = pin.clone();
        this.alias = alias;
        this.key = key;
        this.certificate = certificate;
        this.publicInfo = publicInfo;
    }

    public String getPublicPartInfo(String name) {
        return publicInfo.get(name);
    }

    /**
     * Checks the PIN; a wrong one throws WRONG_PIN with the "RetryCount" left.
     */
    public synchronized void verifyPin(char[] candidate) throws KalkanException {
        if (!Arrays.equals(pin, candidate)) {
            throw new KalkanException(TokenDispatcher.pcscCode("WRONG_PIN"), "Wrong PIN")
                    .set("RetryCount", --retryCount);
        }
        retryCount = RETRIES;
    }
}
