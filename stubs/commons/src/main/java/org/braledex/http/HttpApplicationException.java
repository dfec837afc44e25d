// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http;

/**
 * An HTTP client or server that cannot be set up.
 */
public class HttpApplicationException extends Exception {
    private static final long serialVersionUID = 1L;
}
