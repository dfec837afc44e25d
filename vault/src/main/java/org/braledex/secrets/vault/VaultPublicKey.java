package org.braledex.secrets.vault;

import java.security.PublicKey;

/**
 * The public half of a key pair that stays in Vault's transit engine.
 */
public final class VaultPublicKey extends VaultKey implements PublicKey {
    private static final long serialVersionUID = 1L;

    VaultPublicKey(VaultKeyType keyType, String keyName, int keyVersion, VaultClient vaultClient) {
        // Package-private, so only this package creates these keys; all arguments pass unchanged
        // to VaultKey.
        super(keyType, keyName, keyVersion, vaultClient);
    }
}
