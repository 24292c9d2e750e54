/*
 * Checked exception that passes its message and underlying cause straight to Exception.
 */
package dbt.cryptomanager.core.exceptions;

public final class SignatureDamagedException extends Exception {

    public SignatureDamagedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
