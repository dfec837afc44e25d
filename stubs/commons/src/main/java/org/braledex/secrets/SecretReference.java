// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets;

import java.time.Clock;
import java.time.Instant;
import java.util.function.Supplier;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * A reference to a secret that is resolved when first asked for, and kept until it expires or fails.
 *
 * @param <T> the type of secret
 */
public final class SecretReference<T extends Secret> {
    private final Supplier<Promise<T, NoSuchSecretException>> resolver;
    private final Clock clock;
    private Promise<T, NoSuchSecretException> current;

    private SecretReference(Supplier<Promise<T, NoSuchSecretException>> resolver, Clock clock) {
        this.resolver = resolver;
        this.clock = clock;
    }

    /**
     * A reference to the active secret of a purpose.
     *
     * @param provider the provider that resolves it
     * @param purpose the purpose
     * @param clock the clock by which the kept secret expires
     * @param <T> the type of secret
     * @return the reference
     */
    public static <T extends Secret> SecretReference<T> active(SecretsProvider provider, Purpose<T> purpose,
            Clock clock) {
        return new SecretReference<>(() -> provider.getActiveSecret(purpose), clock);
    }

    /**
     * A reference to a fixed secret.
     *
     * @param secret the secret
     * @param <T> the type of secret
     * @return the reference
     */
    public static <T extends Secret> SecretReference<T> constant(T secret) {
        return new SecretReference<>(() -> Promises.newResultPromise(secret), Clock.systemUTC());
    }

    /**
     * @return the promise of the secret: the kept one while it has not expired or failed, else a new one
     */
    public synchronized Promise<T, NoSuchSecretException> getAsync() {
        if (current == null || isStale(current)) {
            current = resolver.get();
        }
        return current;
    }

    /**
     * Forgets the kept secret, so that the next {@link #getAsync()} resolves it again.
     */
    public synchronized void refresh() {
        current = null;
    }

    private boolean isStale(Promise<T, NoSuchSecretException> promise) {
        if (!promise.isDone()) {
            return false;
        }
        try {
            final Instant expiry = promise.getOrThrowIfInterrupted().getExpiry();
            return expiry != null && !clock.instant().isBefore(expiry);
        } catch (NoSuchSecretException | RuntimeException e) {
            return true;
        }
    }
}
