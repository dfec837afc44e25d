// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets.keys;

import java.security.Key;
import java.security.Provider;
import java.security.PublicKey;
import java.time.Instant;
import java.util.Set;

import org.braledex.secrets.Secret;

/**
 * A cryptographic key: a secret or private key, a public key, or both, with the provider for their operations.
 */
public class CryptoKey extends Secret {
    private final Key key;
    private final PublicKey publicKey;
    private final Provider provider;
    private final Set<KeyUsage> keyUsages;

    /**
     * Creates the key.
     *
     * @param stableId the stable id
     * @param expiry the expiry, or null
     * @param key the secret or private key, or null
     * @param publicKey the public key, or null
     * @param provider the provider, or null for the platform's
     * @param keyUsages what the key may be used for
     */
    public CryptoKey(String stableId, Instant expiry, Key key, PublicKey publicKey, Provider provider,
            Set<KeyUsage> keyUsages) {
        super(stableId, expiry);
        this.key = key;
        this.publicKey = publicKey;
        this.provider = provider;
        this.keyUsages = keyUsages;
    }

    /**
     * @return the secret or private key, or null
     */
    public Key getKey() {
        return key;
    }

    /**
     * @return the public key, or null
     */
    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return the provider, or null
     */
    public Provider getProvider() {
        return provider;
    }

    /**
     * @return what the key may be used for
     */
    public Set<KeyUsage> getKeyUsages() {
        return keyUsages;
    }
}
