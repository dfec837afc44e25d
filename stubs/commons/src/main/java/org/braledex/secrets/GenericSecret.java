// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets;

import java.time.Instant;
import java.util.Arrays;
import java.util.function.Function;

/**
 * A secret held as characters, such as a password or token.
 */
public class GenericSecret extends Secret {
    private final char[] secret;

    GenericSecret(String stableId, Instant expiry, char[] secret) {
        super(stableId, expiry);
        this.secret = secret.clone();
    }

    /**
     * Hands a copy of the secret's characters to the function, and wipes the copy afterwards.
     *
     * @param function the function of the characters
     * @param <R> the result type
     * @return the function's result
     */
    public <R> R revealAsUtf8(Function<char[], R> function) {
        final char[] copy = secret.clone();
        try {
            return function.apply(copy);
        } finally {
            Arrays.fill(copy, '\0');
        }
    }
}
