// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util.promise;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory methods for promises.
 */
public final class Promises {
    private Promises() {
    }

    /**
     * A promise completed with a result.
     *
     * @param result the result
     * @param <V> the result type
     * @param <E> the exception type
     * @return the promise
     */
    public static <V, E extends Exception> Promise<V, E> newResultPromise(V result) {
        final PromiseImpl<V, E> promise = PromiseImpl.create();
        promise.handleResult(result);
        return promise;
    }

    /**
     * A promise completed with an exception.
     *
     * @param exception the exception
     * @param <V> the result type
     * @param <E> the exception type
     * @return the promise
     */
    public static <V, E extends Exception> Promise<V, E> newExceptionPromise(E exception) {
        final PromiseImpl<V, E> promise = PromiseImpl.create();
        promise.handleException(exception);
        return promise;
    }

    /**
     * A promise of all the results, in the order of the list, or of the first exception in that order.
     *
     * @param promises the promises
     * @param <V> the result type
     * @param <E> the exception type
     * @return the promise
     */
    public static <V, E extends Exception> Promise<List<V>, E> when(List<Promise<V, E>> promises) {
        Promise<List<V>, E> all = newResultPromise(new ArrayList<>());
        for (Promise<V, E> promise : promises) {
            all = all.thenAsync(list -> promise.then(value -> {
                list.add(value);
                return list;
            }));
        }
        return all;
    }
}
