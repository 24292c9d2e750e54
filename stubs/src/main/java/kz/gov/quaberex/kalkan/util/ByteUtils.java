package kz.gov.quaberex.kalkan.util;

/**
 * Stand-in for the KALKAN library's byte helpers used by its native RSA engine.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * A copy of len bytes from off, in reverse order.
     */
    public static byte[] inverseCopyByte(byte[] source, int off, int len) {
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            result[i] = source[off + len - 1 - i];
        }
        return result;
    }
}
