/*
 * Checked exception holding a message and cause; unlike its sibling exceptions it is not final, so
 * it can be subclassed.
 */
package dbt.cryptomanager.core.exceptions;

public class KeyLoadException extends Exception {

    public KeyLoadException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
