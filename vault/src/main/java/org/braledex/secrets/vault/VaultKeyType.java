package org.braledex.secrets.vault;

import static org.braledex.secrets.keys.KeyUsage.AGREE_KEY;
import static org.braledex.secrets.keys.KeyUsage.DECRYPT;
import static org.braledex.secrets.keys.KeyUsage.ENCRYPT;
import static org.braledex.secrets.keys.KeyUsage.SIGN;
import static org.braledex.secrets.keys.KeyUsage.UNWRAP_KEY;
import static org.braledex.secrets.keys.KeyUsage.VERIFY;
import static org.braledex.secrets.keys.KeyUsage.VERIFY_CERTIFICATE;
import static org.braledex.secrets.keys.KeyUsage.WRAP_KEY;

import java.util.EnumSet;
import java.util.Set;

import org.braledex.secrets.keys.KeyUsage;

/**
 * The key types of Vault's transit engine, with the JCA algorithm of their keys and the usages each type allows.
 * The key's supports_* flags may take usages away.
 */
public enum VaultKeyType {
    /** AES-128 in GCM mode. */
    AES128_GCM96("aes128-gcm96", "AES", true, ENCRYPT, DECRYPT, WRAP_KEY, UNWRAP_KEY, AGREE_KEY, SIGN, VERIFY),
    /** AES-256 in GCM mode. */
    AES256_GCM96("aes256-gcm96", "AES", true, ENCRYPT, DECRYPT, WRAP_KEY, UNWRAP_KEY, AGREE_KEY, SIGN, VERIFY),
    /** ChaCha20-Poly1305. */
    CHACHA20_POLY1305("chacha20-poly1305", "ChaCha20", true,
            ENCRYPT, DECRYPT, WRAP_KEY, UNWRAP_KEY, AGREE_KEY, SIGN, VERIFY),
    /** Ed25519 signatures. */
    ED25519("ed25519", "Ed25519", false, AGREE_KEY, SIGN, VERIFY, VERIFY_CERTIFICATE),
    /** ECDSA on P-256. */
    ECDSA_P256("ecdsa-p256", "EC", false, SIGN, VERIFY, VERIFY_CERTIFICATE),
    /** ECDSA on P-384. */
    ECDSA_P384("ecdsa-p384", "EC", false, SIGN, VERIFY, VERIFY_CERTIFICATE),
    /** ECDSA on P-521. */
    ECDSA_P521("ecdsa-p521", "EC", false, SIGN, VERIFY, VERIFY_CERTIFICATE),
    /** RSA-2048. */
    RSA_2048("rsa-2048", "RSA", false, ENCRYPT, DECRYPT, WRAP_KEY, UNWRAP_KEY, SIGN, VERIFY, VERIFY_CERTIFICATE),
    /** RSA-3072. */
    RSA_3072("rsa-3072", "RSA", false, ENCRYPT, DECRYPT, WRAP_KEY, UNWRAP_KEY, SIGN, VERIFY, VERIFY_CERTIFICATE),
    /** RSA-4096. */
    RSA_4096("rsa-4096", "RSA", false, ENCRYPT, DECRYPT, WRAP_KEY, UNWRAP_KEY, SIGN, VERIFY, VERIFY_CERTIFICATE),
    /** A key for HMAC only. */
    HMAC("hmac", "HMAC", true, SIGN, VERIFY);

    /**
     * parse matches this exact string, including its case.
     */
    private final String vaultName;
    /**
     * The JCA algorithm name. All ECDSA types share "EC" and all RSA types share "RSA", so the
     * curve and size cannot be told from it.
     */
    private final String algorithm;
    /**
     * True only for the AES, ChaCha20 and HMAC types.
     */
    private final boolean symmetric;
    private final Set<KeyUsage> keyUsages;

    /**
     * Taking the first usage apart from the rest means every type has at least one usage.
     */
    VaultKeyType(String vaultName, String algorithm, boolean symmetric, KeyUsage first, KeyUsage... rest) {
        this.vaultName = vaultName;
        this.algorithm = algorithm;
        this.symmetric = symmetric;
        this.keyUsages = EnumSet.of(first, rest);
    }

    /**
     * Parses a Vault key type, such as {@code rsa-2048}.
     *
     * @param type the type as Vault names it
     * @return the key type
     * @throws IllegalArgumentException if the type is unknown
     */
    public static VaultKeyType parse(String type) {
        // This is a linear, case-sensitive search, so "RSA-2048" is unknown. A null type matches
        // nothing and gets the "Unknown Vault key type" error.
        for (VaultKeyType keyType : values()) {
            if (keyType.vaultName.equals(type)) {
                return keyType;
            }
        }
        throw new IllegalArgumentException("Unknown Vault key type: " + type);
    }

    /**
     * @return whether keys of this type are secret keys
     */
    public boolean isSymmetric() {
        return symmetric;
    }

    /**
     * @return the usages keys of this type allow
     */
    public Set<KeyUsage> getKeyUsages() {
        return keyUsages;
    }

    String getAlgorithm() {
        return algorithm;
    }
}
