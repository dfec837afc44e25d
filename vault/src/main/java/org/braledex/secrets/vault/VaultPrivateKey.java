package org.braledex.secrets.vault;

import java.security.PrivateKey;

/**
 * The private half of a key pair that stays in Vault's transit engine.
 */
public final class VaultPrivateKey extends VaultKey implements PrivateKey {
    private static final long serialVersionUID = 1L;

    VaultPrivateKey(VaultKeyType keyType, String keyName, int keyVersion, VaultClient vaultClient) {
        // Package-private, so only this package creates these keys; all arguments pass unchanged
        // to VaultKey.
        super(keyType, keyName, keyVersion, vaultClient);
    }
}
