// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets;

/**
 * No secret could be found for a purpose.
 */
public class NoSuchSecretException extends Exception {
    private static final long serialVersionUID = 1L;
    private final transient Purpose<?> purpose;

    /**
     * Creates the exception.
     *
     * @param purpose the purpose
     */
    public NoSuchSecretException(Purpose<?> purpose) {
        this(purpose, null);
    }

    /**
     * Creates the exception.
     *
     * @param purpose the purpose
     * @param name the name of the secret, or null
     */
    public NoSuchSecretException(Purpose<?> purpose, String name) {
        super("No secret for purpose " + purpose + (name == null ? "" : " named " + name));
        this.purpose = purpose;
    }

    /**
     * @return the purpose
     */
    public Purpose<?> getPurpose() {
        return purpose;
    }
}
