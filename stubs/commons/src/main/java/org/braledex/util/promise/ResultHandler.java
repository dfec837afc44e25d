// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util.promise;

/**
 * Receives the result of a promise.
 *
 * @param <V> the result type
 */
@FunctionalInterface
public interface ResultHandler<V> {
    /**
     * Called with the result.
     *
     * @param result the result
     */
    void handleResult(V result);
}
