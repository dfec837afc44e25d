/*
 * Computes an HMAC by sending the message to Vault's transit engine rather than hashing locally.
 * Every update call appends to an in-memory buffer, and engineDoFinal posts the whole buffer in
 * one request, which pins the request to the version held by the VaultKey given to engineInit.
 * engineInit must run before any MAC is computed, because the key, and with it the client, path
 * and version, comes only from there. Each nested subclass fixes the Vault algorithm name and the
 * MAC length in bytes.
 */
package org.braledex.secrets.vault;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.MacSpi;

import org.braledex.http.util.Uris;
import org.braledex.json.JsonPointer;
import org.braledex.util.encode.Base64;

/**
 * MAC that uses Vault's <i>hmac</i> endpoint with the key's version. The input is buffered and sent on doFinal;
 * the MAC is Vault's, without its {@code vault:v<version>:} prefix.
 */
public class VaultMac extends MacSpi {
    /**
     * Location of the MAC string inside Vault's JSON reply.
     */
    private static final JsonPointer HMAC_POINTER = JsonPointer.ptr("data/hmac");

    /**
     * Holds every byte since the last init, reset or doFinal, because the whole message goes out
     * in one request; memory use therefore grows with the message size.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final String algorithm;
    private final int macLength;
    private VaultKey key;

    VaultMac(String algorithm, int macLength) {
        this.algorithm = algorithm;
        this.macLength = macLength;
    }

    @Override
    protected int engineGetMacLength() {
        return macLength;
    }

    @Override
    protected void engineInit(Key key, AlgorithmParameterSpec params)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        // Only a null parameter spec is accepted, since the algorithm and version come from the
        // subclass and the key.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("No parameters supported");
        }
        this.key = VaultKey.asVaultKey(key);
        // Clearing the buffer stops input fed before a re-init from leaking into the next MAC.
        buffer.reset();
    }

    @Override
    protected void engineUpdate(byte input) {
        buffer.write(input);
    }

    @Override
    protected void engineUpdate(byte[] input, int offset, int len) {
        buffer.write(input, offset, len);
    }

    @Override
    protected byte[] engineDoFinal() {
        final byte[] data = buffer.toByteArray();
        // The buffer is cleared before the request, so the MAC is ready for the next message even
        // when the call to Vault fails.
        buffer.reset();
        try {
            // The key name is encoded as a single path element, so a name containing a slash stays
            // one segment. For example, HmacSha256 with the key "data" posts to
            // /hmac/data/sha2-256. key_version makes Vault use this key's version instead of its
            // latest.
            return VaultClient.decodeValue(key.getVaultClient().post(
                    "/hmac/" + Uris.urlEncodePathElement(key.getKeyName()) + "/" + algorithm,
                    json(object(field("input", Base64.encode(data)), field("key_version", key.getKeyVersion()))))
                    .getOrThrowIfInterrupted().get(HMAC_POINTER).asString());
        } catch (IOException e) {
            // MacSpi.engineDoFinal may not throw a checked exception.
            throw new IllegalStateException("Unable to compute the MAC through Vault", e);
        }
    }

    @Override
    protected void engineReset() {
        buffer.reset();
    }

    /** HMAC with SHA-224. */
    public static final class HmacSha224 extends VaultMac {
        /** constructor. */
        public HmacSha224() {
            // The length in bytes is the digest size divided by eight, here 224 / 8 = 28, and the
            // same rule gives 32, 48 and 64 for the other subclasses.
            super("sha2-224", 28);
        }
    }

    /** HMAC with SHA-256. */
    public static final class HmacSha256 extends VaultMac {
        /** constructor. */
        public HmacSha256() {
            super("sha2-256", 32);
        }
    }

    /** HMAC with SHA-384. */
    public static final class HmacSha384 extends VaultMac {
        /** constructor. */
        public HmacSha384() {
            super("sha2-384", 48);
        }
    }

    /** HMAC with SHA-512. */
    public static final class HmacSha512 extends VaultMac {
        /** constructor. */
        public HmacSha512() {
            super("sha2-512", 64);
        }
    }
}
