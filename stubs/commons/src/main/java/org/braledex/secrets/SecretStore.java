// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets;

import java.util.stream.Stream;

import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * A store of secrets of one type.
 *
 * @param <T> the type of secret
 */
public interface SecretStore<T extends Secret> {
    /**
     * @return the type of secret stored
     */
    Class<T> getStoredType();

    /**
     * The secret to use now for a purpose.
     *
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return the promise of the secret
     */
    <S extends T> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose);

    /**
     * A secret by its name (stable id).
     *
     * @param purpose the purpose
     * @param name the name
     * @param <S> the type of secret
     * @return the promise of the secret
     */
    <S extends T> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String name);

    /**
     * All the secrets that are valid for a purpose.
     *
     * @param purpose the purpose
     * @param <S> the type of secret
     * @return the promise of the secrets
     */
    <S extends T> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose);

    /**
     * Reloads whatever the store holds.
     */
    void refresh();
}
