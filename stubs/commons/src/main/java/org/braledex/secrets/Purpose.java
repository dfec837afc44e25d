// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets;

import java.util.Objects;

/**
 * What a secret is for, and its type. Purposes are equal only to themselves.
 *
 * @param <T> the type of secret
 */
public final class Purpose<T extends Secret> {
    private final String label;
    private final Class<T> secretType;

    private Purpose(String label, Class<T> secretType) {
        this.label = Objects.requireNonNull(label);
        this.secretType = Objects.requireNonNull(secretType);
    }

    /**
     * Creates a purpose.
     *
     * @param label the label
     * @param secretType the type of secret
     * @param <T> the type of secret
     * @return the purpose
     */
    public static <T extends Secret> Purpose<T> purpose(String label, Class<T> secretType) {
        return new Purpose<>(label, secretType);
    }

    /**
     * @return the type of secret
     */
    public Class<T> getSecretType() {
        return secretType;
    }

    @Override
    public String toString() {
        return label;
    }
}
