/*
 * Checked exception that passes its message and underlying cause straight to Exception.
 */
package dbt.cryptomanager.core.exceptions;

public final class DefectCertificateException extends Exception {

    public DefectCertificateException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
