/*
 * Implements a JCA cipher whose encryption and decryption run in Vault's transit engine under a
 * named key. Init accepts only encrypt or decrypt mode and a Vault key, and clears the buffer.
 * Update calls only collect input and return no output. doFinal posts all collected bytes in one
 * request to the engine's encrypt or decrypt endpoint through the key's client, and returns the
 * Base64-decoded reply.
 */
package org.braledex.secrets.vault;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import org.braledex.http.util.Uris;
import org.braledex.json.JsonException;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.util.encode.Base64;

/**
 * Cipher that uses Vault's <i>encrypt</i> and <i>decrypt</i> endpoints. Vault chooses the nonce or padding
 * parameters itself, so the input is buffered and sent in one go on doFinal. The ciphertext is Vault's, without its
 * {@code vault:v<version>:} prefix, which is rebuilt from the key's version on decryption.
 */
public class VaultCipher extends CipherSpi {
    /**
     * Paths into Vault's JSON reply where the encrypt and decrypt endpoints put their result.
     */
    private static final JsonPointer CIPHERTEXT_POINTER = JsonPointer.ptr("data/ciphertext");
    private static final JsonPointer PLAINTEXT_POINTER = JsonPointer.ptr("data/plaintext");
    /** Room for what Vault adds to a plaintext: a nonce and tag, or an RSA block of up to 4096 bits. */
    private static final int MAX_OVERHEAD = 512;

    /**
     * Holds every byte given since init or the last doFinal, because Vault can only process the
     * whole input at once.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private VaultKey key;
    private int opmode;

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        throw new NoSuchAlgorithmException("The mode is fixed by the transformation");
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        throw new NoSuchPaddingException("The padding is fixed by the transformation");
    }

    @Override
    protected int engineGetBlockSize() {
        // Zero tells callers that this cipher has no block size of its own.
        return 0;
    }

    @Override
    protected int engineGetOutputSize(int inputLen) {
        // Estimates an upper bound, not an exact size: with 100 bytes buffered and 28 more given,
        // it answers 100 + 28 + 512 = 640.
        return buffer.size() + inputLen + MAX_OVERHEAD;
    }

    @Override
    protected byte[] engineGetIV() {
        // Vault generates any nonce itself and never returns it, so there is no IV to report.
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
        if (opmode != Cipher.ENCRYPT_MODE && opmode != Cipher.DECRYPT_MODE) {
            // Wrap and unwrap modes are rejected with an unchecked exception rather than
            // InvalidKeyException.
            throw new UnsupportedOperationException("Only encryption and decryption are supported");
        }
        // Throws InvalidKeyException for any key that is not a VaultKey, before the mode is
        // changed.
        this.key = VaultKey.asVaultKey(key);
        this.opmode = opmode;
        // Drops input left over from an earlier operation that never reached doFinal.
        buffer.reset();
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Vault chooses the parameters");
        }
        engineInit(opmode, key, random);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Vault chooses the parameters");
        }
        engineInit(opmode, key, random);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        buffer.write(input, inputOffset, inputLen);
        // Output only exists after the Vault call in doFinal, so an empty array is returned here.
        return new byte[0];
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        buffer.write(input, inputOffset, inputLen);
        return 0;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException {
        // A null input is accepted, and only the buffered bytes are sent.
        if (input != null) {
            buffer.write(input, inputOffset, inputLen);
        }
        final byte[] data = buffer.toByteArray();
        // The buffer is cleared before the network call, so a failed request leaves nothing behind
        // for the next operation.
        buffer.reset();
        final VaultClient client = key.getVaultClient();
        final String name = Uris.urlEncodePathElement(key.getKeyName());
        try {
            if (opmode == Cipher.ENCRYPT_MODE) {
                final JsonValue response = client.post("/encrypt/" + name, json(object(
                        field("plaintext", Base64.encode(data)),
                        field("key_version", key.getKeyVersion())))).getOrThrowIfInterrupted();
                // decodeValue strips the vault:v<version>: prefix, so callers get only the raw
                // ciphertext bytes.
                return VaultClient.decodeValue(response.get(CIPHERTEXT_POINTER).asString());
            }
            final JsonValue response = client.post("/decrypt/" + name, json(object(
                    field("ciphertext", VaultClient.encodeValue(key.getKeyVersion(), data))))).getOrThrowIfInterrupted();
            // required() turns a reply without plaintext into a JsonException, which is handled
            // below.
            return Base64.decode(response.get(PLAINTEXT_POINTER).required().asString());
        } catch (IOException | JsonException e) {
            // Request failures and malformed replies are both reported as BadPaddingException.
            throw (BadPaddingException) new BadPaddingException("Vault refused the operation: " + e.getMessage())
                    .initCause(e);
        }
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, BadPaddingException {
        // The Vault call runs and the buffer is emptied before the size check, so after a
        // ShortBufferException the input must be supplied again.
        final byte[] result = engineDoFinal(input, inputOffset, inputLen);
        if (output.length - outputOffset < result.length) {
            throw new ShortBufferException("Output buffer too short: " + result.length + " bytes needed");
        }
        System.arraycopy(result, 0, output, outputOffset, result.length);
        return result.length;
    }
}
