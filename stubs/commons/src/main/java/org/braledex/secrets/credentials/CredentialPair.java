// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets.credentials;

import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretReference;
import org.braledex.util.promise.Promise;

/**
 * A principal and its secret, read together.
 *
 * @param <T> the type of secret
 */
@FunctionalInterface
public interface CredentialPair<T extends Secret> {
    /**
     * @return the promise of the principal and its current secret
     */
    Promise<PrincipalAndSecret<T>, NoSuchSecretException> getAsync();

    /**
     * A pair of a fixed principal and the secret of a reference.
     *
     * @param principal the principal
     * @param secret the reference to the secret
     * @param <T> the type of secret
     * @return the pair
     */
    static <T extends Secret> CredentialPair<T> fixedPrincipalCredentialPair(String principal,
            SecretReference<T> secret) {
        return () -> secret.getAsync().then(value -> new PrincipalAndSecret<>(principal, value));
    }
}
