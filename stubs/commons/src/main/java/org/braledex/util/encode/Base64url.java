// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util.encode;

/**
 * URL-safe Base64 without padding.
 */
public final class Base64url {
    private Base64url() {
    }

    /**
     * Encodes bytes.
     *
     * @param bytes the bytes
     * @return the Base64url text
     */
    public static String encode(byte[] bytes) {
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
