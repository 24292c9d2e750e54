package kz.gov.quaberex.kalkan.pcsc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import kz.gov.quaberex.kalkan.exception.ErrorCode;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

/**
 * Stand-in for the KALKAN library's token dispatcher: hardware tokens are devices and are not rebuilt, so
 * it keeps virtual tokens, each in a named card reader, inserted with {@link #insertToken}.
 */
public enum TokenDispatcher {
    INSTANCE;

    private final Map<String, AKToken> readers = new ConcurrentSkipListMap<>();

    /**
     * Stand-in call: puts the token into the reader, in place of any token there.
     */
    public void insertToken(String reader, AKToken token) {
        readers.put(reader, token);
    }

    public List<String> readers() {
        return new ArrayList<>(readers.keySet());
    }

    /**
     * The token in the reader if it is of that storage type; a PIN, when given, is checked.
     */
    public AKToken instantiateToken(String storageName, String reader, char[] pin) throws KalkanException {
        AKToken token = readers.get(reader);
        if (token == null || !token.storageName.equals(storageName)) {
            throw new KalkanException(pcscCode("CARD_EXCEPTION"), "No " + storageName + " in reader " + reader);
        }
        if (pin != null) {
            token.verifyPin(pin);
        }
        return token;
    }

    /**
     * A virtual token holds no session, so there is nothing to release.
     */
    public void removeToken(AKToken token) {
    }

    /**
     * The token error codes ship with the library that uses this stand-in, so they are found by name.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ErrorCode pcscCode(String name) {
        try {
            return (ErrorCode) Enum.valueOf((Class) Class.forName("kz.gov.quaberex.kalkan.exception.PCSCCode"), name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("PCSCCode is not on the class path", e);
        }
    }
}
