package org.braledex.secrets.vault;

import java.security.InvalidKeyException;
import java.security.Key;

/**
 * A key that stays in Vault's transit engine: it names the key and its version, and its operations are made through
 * the {@link VaultTransitProvider}. It has no encoded form.
 */
public abstract class VaultKey implements Key {
    private static final long serialVersionUID = 1L;

    private final VaultKeyType keyType;
    private final String keyName;
    private final int keyVersion;
    /**
     * Transient, so the client is not serialized and a deserialized key returns null from
     * getVaultClient.
     */
    private final transient VaultClient vaultClient;

    VaultKey(VaultKeyType keyType, String keyName, int keyVersion, VaultClient vaultClient) {
        this.keyType = keyType;
        this.keyName = keyName;
        this.keyVersion = keyVersion;
        this.vaultClient = vaultClient;
    }

    /**
     * Casts a key to a Vault key.
     *
     * @param key the key
     * @return the Vault key
     * @throws InvalidKeyException if the key is not a Vault key
     */
    static VaultKey asVaultKey(Key key) throws InvalidKeyException {
        if (key instanceof VaultKey) {
            return (VaultKey) key;
        }
        // A null key gets the message "Not a Vault key: null" instead of a NullPointerException.
        throw new InvalidKeyException("Not a Vault key: " + (key == null ? null : key.getClass().getName()));
    }

    VaultClient getVaultClient() {
        return vaultClient;
    }

    String getKeyName() {
        return keyName;
    }

    int getKeyVersion() {
        return keyVersion;
    }

    @Override
    public String getAlgorithm() {
        return keyType.getAlgorithm();
    }

    @Override
    public String getFormat() {
        // Returning null is what Key specifies for a key that has no encoding.
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
