package kz.gov.quaberex.kalkan.util.io;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the KALKAN library's stream helpers: a token's slot name handed to its key store.
 */
public final class Streams {

    private Streams() {
    }

    public static InputStream fromString(String value) {
        return new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8));
    }
}
