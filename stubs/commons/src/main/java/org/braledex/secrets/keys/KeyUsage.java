// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.secrets.keys;

/**
 * What a key may be used for.
 */
public enum KeyUsage {
    /** Encrypting data. */
    ENCRYPT,
    /** Decrypting data. */
    DECRYPT,
    /** Wrapping another key. */
    WRAP_KEY,
    /** Unwrapping another key. */
    UNWRAP_KEY,
    /** Key agreement or derivation. */
    AGREE_KEY,
    /** Signing or making a MAC. */
    SIGN,
    /** Verifying a signature or MAC. */
    VERIFY,
    /** Verifying a certificate's signature. */
    VERIFY_CERTIFICATE
}
