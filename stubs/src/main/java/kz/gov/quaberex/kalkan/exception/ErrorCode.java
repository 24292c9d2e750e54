package kz.gov.quaberex.kalkan.exception;

/**
 * Stand-in for the KALKAN library's error code type.
 */
public interface ErrorCode {
}
