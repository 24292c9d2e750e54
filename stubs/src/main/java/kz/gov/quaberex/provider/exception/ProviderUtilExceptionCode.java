package kz.gov.quaberex.provider.exception;

/**
 * Stand-in for the KALKAN library's key store error codes.
 */
public enum ProviderUtilExceptionCode {
    WRONG_KEYSTORE_PASSWORD,
    BLOCKED_KEYSTORE_PASSWORD
}
