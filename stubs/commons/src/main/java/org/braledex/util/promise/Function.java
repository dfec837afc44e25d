// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util.promise;

/**
 * A function of one value that may throw the checked exception type of the promise it feeds.
 *
 * @param <VIN> the input type
 * @param <VOUT> the output type
 * @param <E> the exception type
 */
@FunctionalInterface
public interface Function<VIN, VOUT, E extends Exception> {
    /**
     * Applies the function.
     *
     * @param value the input
     * @return the output
     * @throws E when the function fails
     */
    VOUT apply(VIN value) throws E;
}
