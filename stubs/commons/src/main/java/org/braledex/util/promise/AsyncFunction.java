// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util.promise;

/**
 * A function whose result is a promise.
 *
 * @param <VIN> the input type
 * @param <VOUT> the type of the promised result
 * @param <E> the exception type
 */
@FunctionalInterface
public interface AsyncFunction<VIN, VOUT, E extends Exception>
        extends Function<VIN, Promise<? extends VOUT, ? extends E>, E> {
}
