package org.braledex.secrets.vault;

import javax.crypto.SecretKey;

/**
 * A secret key that stays in Vault's transit engine.
 */
public final class VaultSecretKey extends VaultKey implements SecretKey {
    private static final long serialVersionUID = 1L;

    VaultSecretKey(VaultKeyType keyType, String keyName, int keyVersion, VaultClient vaultClient) {
        // Package-private, so only this package creates these keys; all arguments pass unchanged
        // to VaultKey.
        super(keyType, keyName, keyVersion, vaultClient);
    }
}
