// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets;

import java.time.Clock;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Resolves secrets for purposes through the stores set for them.
 */
public final class SecretsProvider {
    private final Clock clock;
    private final Map<Purpose<?>, SecretStore<?>> activeStores = new ConcurrentHashMap<>();

    /**
     * Creates the provider.
     *
     * @param clock the clock by which expired secrets are refused
     */
    public SecretsProvider(Clock clock) {
        this.clock = clock;
    }

    /**
     * Sets the store of the active secret for a purpose.
     *
     * @param store the store
     * @param purpose the purpose
     * @param <T> the type of secret
     * @return this provider
     */
    public <T extends Secret> SecretsProvider setActiveStore(SecretStore<T> store, Purpose<T> purpose) {
        activeStores.put(purpose, store);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Secret> Promise<T, NoSuchSecretException> getActiveSecret(Purpose<T> purpose) {
        final SecretStore<T> store = (SecretStore<T>) activeStores.get(purpose);
        if (store == null) {
            return Promises.newExceptionPromise(new NoSuchSecretException(purpose));
        }
        return store.getActive(purpose).then(secret -> {
            if (secret.getExpiry() != null && !clock.instant().isBefore(secret.getExpiry())) {
                throw new NoSuchSecretException(purpose, secret.getStableId());
            }
            return secret;
        });
    }
}
