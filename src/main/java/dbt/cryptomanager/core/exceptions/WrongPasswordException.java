package dbt.cryptomanager.core.exceptions;

/**
 * Checked exception; the key store or token refused the password or PIN.
 */
public final class WrongPasswordException extends KeyLoadException {

    /**
     * The message is always the same; the store's or token's own reason is kept only as the cause.
     */
    public WrongPasswordException(final Throwable cause) {
        super("Wrong password!", cause);
    }
}
