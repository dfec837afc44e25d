// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util.promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A promise that is completed once, from any thread, by {@link #handleResult} or {@link #handleException}.
 * Later completions are ignored.
 *
 * @param <V> the result type
 * @param <E> the exception type
 */
public final class PromiseImpl<V, E extends Exception> implements Promise<V, E> {
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<Runnable> callbacks = new ArrayList<>();
    private boolean completed;
    private V result;
    private Exception failure;

    private PromiseImpl() {
    }

    /**
     * Creates a pending promise.
     *
     * @param <V> the result type
     * @param <E> the exception type
     * @return the promise
     */
    public static <V, E extends Exception> PromiseImpl<V, E> create() {
        return new PromiseImpl<>();
    }

    /**
     * Completes the promise with a result.
     *
     * @param value the result
     */
    public void handleResult(V value) {
        complete(value, null);
    }

    /**
     * Completes the promise with an exception.
     *
     * @param exception the exception
     */
    public void handleException(E exception) {
        complete(null, exception);
    }

    @SuppressWarnings("unchecked")
    private void complete(Object value, Exception exception) {
        final List<Runnable> toRun;
        synchronized (this) {
            if (completed) {
                return;
            }
            completed = true;
            result = (V) value;
            failure = exception;
            toRun = new ArrayList<>(callbacks);
            callbacks.clear();
        }
        // Waiters are released once the callbacks have run, so that what they complete is complete too.
        toRun.forEach(Runnable::run);
        done.countDown();
    }

    private void onComplete(Runnable callback) {
        synchronized (this) {
            if (!completed) {
                callbacks.add(callback);
                return;
            }
        }
        callback.run();
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    @SuppressWarnings("unchecked")
    public V getOrThrowIfInterrupted() throws E {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for a promise", e);
        }
        if (failure instanceof RuntimeException) {
            throw (RuntimeException) failure;
        } else if (failure != null) {
            throw (E) failure;
        }
        return result;
    }

    @Override
    public <VOUT> Promise<VOUT, E> then(Function<? super V, VOUT, E> onResult) {
        return then(onResult, e -> {
            throw e;
        });
    }

    @Override
    public <VOUT, E2 extends Exception> Promise<VOUT, E2> then(Function<? super V, VOUT, E2> onResult,
            Function<? super E, VOUT, E2> onException) {
        return thenAsync(v -> Promises.newResultPromise(onResult.apply(v)),
                e -> Promises.newResultPromise(onException.apply(e)));
    }

    @Override
    public <E2 extends Exception> Promise<V, E2> thenCatch(Function<? super E, V, E2> onException) {
        return then(v -> v, onException);
    }

    @Override
    public <VOUT> Promise<VOUT, E> thenAsync(AsyncFunction<? super V, VOUT, E> onResult) {
        return thenAsync(onResult, Promises::newExceptionPromise);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <VOUT, E2 extends Exception> Promise<VOUT, E2> thenAsync(AsyncFunction<? super V, VOUT, E2> onResult,
            AsyncFunction<? super E, VOUT, E2> onException) {
        final PromiseImpl<VOUT, E2> next = create();
        onComplete(() -> {
            if (failure instanceof RuntimeException) {
                next.complete(null, failure);
                return;
            }
            try {
                PromiseImpl<?, ?> outcome = (PromiseImpl<?, ?>) (failure == null
                        ? onResult.apply(result) : onException.apply((E) failure));
                outcome.onComplete(() -> next.complete(outcome.result, outcome.failure));
            } catch (Exception e) {
                next.complete(null, e);
            }
        });
        return next;
    }

    @Override
    public <E2 extends Exception> Promise<V, E2> thenCatchAsync(AsyncFunction<? super E, V, E2> onException) {
        return thenAsync(Promises::newResultPromise, onException);
    }

    @Override
    public Promise<V, E> thenOnResult(ResultHandler<? super V> onResult) {
        return then(v -> {
            onResult.handleResult(v);
            return v;
        });
    }

    @Override
    public Promise<V, E> thenAlways(Runnable onCompletion) {
        onComplete(onCompletion);
        return this;
    }

    @Override
    public Promise<V, E> thenOnCompletion(PromiseImpl<V, E> promise) {
        onComplete(() -> promise.complete(result, failure));
        return this;
    }
}
