// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.protocol;

/**
 * An HTTP response status.
 */
public final class Status {
    private final int code;

    /**
     * Creates a status.
     *
     * @param code the status code
     */
    public Status(int code) {
        this.code = code;
    }

    /**
     * @return whether the code is 2xx
     */
    public boolean isSuccessful() {
        return code / 100 == 2;
    }

    @Override
    public String toString() {
        return Integer.toString(code);
    }
}
