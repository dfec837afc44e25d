// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.json;

/**
 * A failure reading or printing JSON.
 */
public class JsonException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     * @param cause the cause, or null
     */
    public JsonException(String message, Throwable cause) {
        super(message, cause);
    }
}
