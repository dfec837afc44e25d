// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util.promise;

/**
 * The exception type of a promise that never fails.
 */
public final class NeverThrowsException extends Exception {
    private static final long serialVersionUID = 1L;

    private NeverThrowsException() {
    }

    /**
     * Turns a never-failing promise into one of any exception type, for use with {@link Promise#thenCatch}.
     *
     * @param <V> the result type
     * @param <E> the exception type wanted
     * @return a function that is never called
     */
    public static <V, E extends Exception> Function<NeverThrowsException, V, E> neverThrown() {
        return e -> {
            throw new IllegalStateException("A never-failing promise failed", e);
        };
    }
}
