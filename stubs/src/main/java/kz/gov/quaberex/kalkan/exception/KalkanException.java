package kz.gov.quaberex.kalkan.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the KALKAN library's exception: an error code and named details such as "RetryCount".
 */
public class KalkanException extends Exception {

    private final ErrorCode errorCode;
    private final Map<String, Object> details = new HashMap<>();

    public KalkanException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object get(String name) {
        return details.get(name);
    }

    public KalkanException set(String name, Object value) {
        details.put(name, value);
        return this;
    }
}
