package kz.gov.quaberex.provider.exception;

/**
 * Stand-in for the KALKAN library's key store exception: a wrong or blocked password.
 */
public class ProviderUtilException extends Exception {

    public ProviderUtilException(ProviderUtilExceptionCode code, int retryCount, String message, Throwable cause) {
        super(code + " (retries left: " + retryCount + "): " + message, cause);
    }

    public ProviderUtilException(ProviderUtilExceptionCode code, String message, Throwable cause) {
        super(code + ": " + message, cause);
    }
}
