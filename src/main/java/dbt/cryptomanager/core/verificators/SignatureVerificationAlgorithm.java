/*
 * Contract for checking a signature against the data it covers.
 */
package dbt.cryptomanager.core.verificators;

public interface SignatureVerificationAlgorithm {
    boolean verify(byte[] signature, byte[] signedData) throws Exception;
}
