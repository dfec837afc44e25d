// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util;

import java.io.Closeable;

import org.braledex.util.promise.AsyncFunction;

/**
 * Wraps an asynchronous function so that its argument is closed once the function's promise completes.
 */
public final class CloseSilentlyAsyncFunction {
    private CloseSilentlyAsyncFunction() {
    }

    /**
     * Wraps the function.
     *
     * @param function the function of a closeable argument
     * @param <VIN> the argument type
     * @param <VOUT> the result type
     * @param <E> the exception type
     * @return a function that runs the given one, then closes its argument
     */
    public static <VIN extends Closeable, VOUT, E extends Exception> AsyncFunction<VIN, VOUT, E> closeSilently(
            AsyncFunction<VIN, VOUT, E> function) {
        return value -> function.apply(value).thenAlways(Closeables.closeSilentlyAsync(value));
    }
}
