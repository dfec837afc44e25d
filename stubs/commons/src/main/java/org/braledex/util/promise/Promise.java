// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util.promise;

/**
 * The result of an asynchronous task: a value of type V or an exception of type E. Callbacks run on the thread
 * that completes the promise, or at once when it is already done. An unchecked exception thrown by a callback
 * fails the promises that follow it, and passes by their exception callbacks.
 *
 * @param <V> the result type
 * @param <E> the exception type
 */
public interface Promise<V, E extends Exception> {
    /**
     * Whether the promise has completed.
     *
     * @return true once completed
     */
    boolean isDone();

    /**
     * Waits for the promise. An interrupted wait throws an IllegalStateException, with the interrupt flag kept.
     *
     * @return the result
     * @throws E the exception of the promise
     */
    V getOrThrowIfInterrupted() throws E;

    /**
     * Maps the result.
     *
     * @param onResult the function of the result
     * @param <VOUT> the new result type
     * @return a new promise
     */
    <VOUT> Promise<VOUT, E> then(Function<? super V, VOUT, E> onResult);

    /**
     * Maps the result or the exception.
     *
     * @param onResult the function of the result
     * @param onException the function of the exception
     * @param <VOUT> the new result type
     * @param <E2> the new exception type
     * @return a new promise
     */
    <VOUT, E2 extends Exception> Promise<VOUT, E2> then(Function<? super V, VOUT, E2> onResult,
            Function<? super E, VOUT, E2> onException);

    /**
     * Maps the exception.
     *
     * @param onException the function of the exception
     * @param <E2> the new exception type
     * @return a new promise
     */
    <E2 extends Exception> Promise<V, E2> thenCatch(Function<? super E, V, E2> onException);

    /**
     * Continues with another promise made from the result.
     *
     * @param onResult the asynchronous function of the result
     * @param <VOUT> the new result type
     * @return a new promise
     */
    <VOUT> Promise<VOUT, E> thenAsync(AsyncFunction<? super V, VOUT, E> onResult);

    /**
     * Continues with another promise made from the result or the exception.
     *
     * @param onResult the asynchronous function of the result
     * @param onException the asynchronous function of the exception
     * @param <VOUT> the new result type
     * @param <E2> the new exception type
     * @return a new promise
     */
    <VOUT, E2 extends Exception> Promise<VOUT, E2> thenAsync(AsyncFunction<? super V, VOUT, E2> onResult,
            AsyncFunction<? super E, VOUT, E2> onException);

    /**
     * Continues with another promise made from the exception.
     *
     * @param onException the asynchronous function of the exception
     * @param <E2> the new exception type
     * @return a new promise
     */
    <E2 extends Exception> Promise<V, E2> thenCatchAsync(AsyncFunction<? super E, V, E2> onException);

    /**
     * Calls the handler with the result, if there is one.
     *
     * @param onResult the handler
     * @return a promise of the same outcome
     */
    Promise<V, E> thenOnResult(ResultHandler<? super V> onResult);

    /**
     * Runs the task on completion, whatever the outcome.
     *
     * @param onCompletion the task
     * @return a promise of the same outcome
     */
    Promise<V, E> thenAlways(Runnable onCompletion);

    /**
     * Completes the given promise with this promise's outcome.
     *
     * @param promise the promise to complete
     * @return a promise of the same outcome
     */
    Promise<V, E> thenOnCompletion(PromiseImpl<V, E> promise);
}
