// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets;

import java.security.Key;
import java.security.Provider;
import java.security.PublicKey;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.TemporalUnit;
import java.util.Set;

import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyUsage;

/**
 * Builds a secret: a {@link CryptoKey} for a purpose of keys, else a {@link GenericSecret} of the password.
 */
public final class SecretBuilder {
    private String stableId;
    private Instant expiry;
    private char[] password;
    private Key secretKey;
    private PublicKey publicKey;
    private Provider provider;
    private Set<KeyUsage> keyUsages = Set.of();

    /**
     * @param stableId the stable id
     * @return this builder
     */
    public SecretBuilder stableId(String stableId) {
        this.stableId = stableId;
        return this;
    }

    /**
     * @return the stable id, or null
     */
    public String getStableId() {
        return stableId;
    }

    /**
     * @param password the characters of a generic secret, copied
     * @return this builder
     */
    public SecretBuilder password(char[] password) {
        this.password = password.clone();
        return this;
    }

    /**
     * Names the clock of the store that builds the secret. The expiry is reckoned by the clock given to
     * {@link #expiresIn}, and no secret is refused for having expired, so this replacement keeps nothing of it.
     *
     * @param clock the clock
     * @return this builder
     */
    public SecretBuilder clock(Clock clock) {
        return this;
    }

    /**
     * Sets the expiry to an amount of time after the clock's now.
     *
     * @param amount the amount
     * @param unit its unit
     * @param clock the clock
     * @return this builder
     */
    public SecretBuilder expiresIn(long amount, TemporalUnit unit, Clock clock) {
        this.expiry = clock.instant().plus(amount, unit);
        return this;
    }

    /**
     * @param secretKey the secret or private key
     * @return this builder
     */
    public SecretBuilder secretKey(Key secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    /**
     * @param publicKey the public key
     * @return this builder
     */
    public SecretBuilder publicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
        return this;
    }

    /**
     * @param provider the provider for operations with the key
     * @return this builder
     */
    public SecretBuilder provider(Provider provider) {
        this.provider = provider;
        return this;
    }

    /**
     * @param keyUsages what the key may be used for
     * @return this builder
     */
    public SecretBuilder keyUsages(Set<KeyUsage> keyUsages) {
        this.keyUsages = Set.copyOf(keyUsages);
        return this;
    }

    /**
     * Builds the secret for a purpose.
     *
     * @param purpose the purpose
     * @param <T> the type of secret
     * @return the secret
     * @throws NoSuchSecretException when the builder does not hold that type of secret
     */
    public <T extends Secret> T build(Purpose<T> purpose) throws NoSuchSecretException {
        final Class<T> type = purpose.getSecretType();
        final Secret secret;
        if (type.isAssignableFrom(CryptoKey.class) && (secretKey != null || publicKey != null)) {
            secret = new CryptoKey(stableId, expiry, secretKey, publicKey, provider, keyUsages);
        } else if (password != null) {
            secret = new GenericSecret(stableId, expiry, password);
        } else {
            throw new NoSuchSecretException(purpose, stableId);
        }
        if (!type.isInstance(secret)) {
            throw new NoSuchSecretException(purpose, stableId);
        }
        return type.cast(secret);
    }
}
