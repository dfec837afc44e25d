// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.json;

/**
 * A JSON value that is missing or of the wrong type.
 */
public class JsonValueException extends JsonException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the message
     */
    public JsonValueException(String message) {
        super(message, null);
    }
}
