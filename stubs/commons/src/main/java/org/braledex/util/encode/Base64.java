// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.util.encode;

/**
 * Standard Base64, with padding.
 */
public final class Base64 {
    private Base64() {
    }

    /**
     * Encodes bytes.
     *
     * @param bytes the bytes
     * @return the Base64 text
     */
    public static String encode(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Decodes Base64 text.
     *
     * @param text the Base64 text
     * @return the bytes
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
