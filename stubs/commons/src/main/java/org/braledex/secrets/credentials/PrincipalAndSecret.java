// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets.credentials;

import org.braledex.secrets.Secret;

/**
 * A principal and its secret.
 *
 * @param principal the principal
 * @param secret the secret
 * @param <T> the type of secret
 */
public record PrincipalAndSecret<T extends Secret>(String principal, T secret) {
}
