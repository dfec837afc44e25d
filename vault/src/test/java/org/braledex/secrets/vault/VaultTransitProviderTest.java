/*
 * Checks that the Vault transit provider's signatures, ciphers and MACs work end to end against a
 * VaultStandIn server with one key of each type: RSA with two versions, three ECDSA curves,
 * Ed25519, AES-GCM and ChaCha20-Poly1305. Every key is fetched in its active version through a
 * transit store logged in by AppRole, using purpose names as key names. Signatures are checked
 * both by the JDK, against the public key read as PEM from Vault's key endpoint, and by the
 * provider itself. Further tests cover cipher round trips, MAC repeatability and the rejection of
 * unsupported PSS parameters, foreign keys, tampered ciphertext and wrong key types.
 */
package org.braledex.secrets.vault;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.http.protocol.Request;
import org.braledex.json.JsonPointer;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.keys.CryptoKey;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.vault.VaultStandIn;

class VaultTransitProviderTest {
    private static final byte[] MESSAGE = "message".getBytes(StandardCharsets.UTF_8);
    /**
     * SHA-256 for both the digest and MGF1, a 32-byte salt and trailer field 1. The last test
     * shows a change to any of these is refused.
     */
    private static final PSSParameterSpec PSS_256 = new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
    private static VaultStandIn vault;
    private static VaultTransitSecretStore store;

    @BeforeAll
    static void start() throws Exception {
        vault = VaultStandIn.start("--port", "0", "--approle", "role:s3cret", "--key", "rsa:rsa-2048:2",
                "--key", "p256:ecdsa-p256", "--key", "p384:ecdsa-p384", "--key", "p521:ecdsa-p521",
                "--key", "ed:ed25519", "--key", "aes:aes256-gcm96", "--key", "chacha:chacha20-poly1305");
        // Each purpose maps to its toString value, so the purpose name "rsa" selects the key
        // "rsa".
        final VaultConfig config = VaultConfig.builder().withBaseUri(vault.getUri())
                .withPurposeMapping(purpose -> purpose.toString()).build();
        store = new VaultTransitSecretStore(AppRoleTokenStore.createTokenReference("role",
                VaultSecretStoresTest.constant("s3cret"), config), config);
    }

    @AfterAll
    static void stop() {
        vault.stop();
    }

    private static CryptoKey key(String name) throws Exception {
        // Fetches the active version anew on every call.
        return store.getActive(Purpose.purpose(name, CryptoKey.class)).getOrThrowIfInterrupted();
    }

    /** The key's public key as the JDK decodes it from the PEM in Vault's key reply. */
    private static PublicKey jdkPublicKey(String name, CryptoKey key) throws Exception {
        // Reads the PEM for the key's active version, using its stable id as the version key under
        // data/keys.
        final String pem = store.getVaultClient().send(new Request().setMethod("GET")
                .setUri(store.resolvePath("/keys/" + name))).getOrThrowIfInterrupted()
                .get(JsonPointer.ptr("data/keys/" + key.getStableId() + "/public_key")).asString();
        // Removing the BEGIN and END lines leaves base64 broken across lines, which the MIME
        // decoder accepts, and the result is the DER form X509EncodedKeySpec expects.
        final byte[] der = java.util.Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        return KeyFactory.getInstance(key.getPublicKey().getAlgorithm()).generatePublic(new X509EncodedKeySpec(der));
    }

    @Test
    void signaturesVerifyWithTheJdkAndThroughVault() throws Exception {
        // Maps each provider algorithm to the key name and the JDK algorithm. A value starting
        // with "SHA-" marks RSASSA-PSS with that digest.
        final Map<String, String[]> algorithms = Map.ofEntries(
                Map.entry("SHA256WithRSA", new String[] {"rsa", "SHA256withRSA"}),
                Map.entry("SHA384WithRSA", new String[] {"rsa", "SHA384withRSA"}),
                Map.entry("SHA512WithRSA", new String[] {"rsa", "SHA512withRSA"}),
                Map.entry("SHA256WithRSAAndMGF1", new String[] {"rsa", "SHA-256"}),
                Map.entry("SHA384WithRSAAndMGF1", new String[] {"rsa", "SHA-384"}),
                Map.entry("SHA512WithRSAAndMGF1", new String[] {"rsa", "SHA-512"}),
                Map.entry("RSASSA-PSS", new String[] {"rsa", "SHA-256"}),
                Map.entry("SHA256WithECDSA", new String[] {"p256", "SHA256withECDSA"}),
                Map.entry("SHA384WithECDSA", new String[] {"p384", "SHA384withECDSA"}),
                Map.entry("SHA512WithECDSA", new String[] {"p521", "SHA512withECDSA"}),
                Map.entry("Ed25519", new String[] {"ed", "Ed25519"}));
        for (Map.Entry<String, String[]> algorithm : algorithms.entrySet()) {
            final CryptoKey key = key(algorithm.getValue()[0]);
            final Signature vaultSignature = Signature.getInstance(algorithm.getKey(), key.getProvider());
            // The generic PSS name has no built-in parameters, so they must be set before init.
            // The MGF1-named variants fix them themselves.
            if (algorithm.getKey().equals("RSASSA-PSS")) {
                vaultSignature.setParameter(PSS_256);
            }
            vaultSignature.initSign((java.security.PrivateKey) key.getKey());
            vaultSignature.update(MESSAGE);
            final byte[] signed = vaultSignature.sign();

            final String jdkName = algorithm.getValue()[1];
            // For "SHA-384", substring(4) gives "384" and 384 / 8 gives a 48-byte salt, so the
            // salt equals the digest length. For "SHA-256" this yields 32, matching PSS_256.
            final Signature jdk = Signature.getInstance(jdkName.startsWith("SHA-") ? "RSASSA-PSS" : jdkName);
            if (jdkName.startsWith("SHA-")) {
                final int saltLength = Integer.parseInt(jdkName.substring(4)) / 8;
                jdk.setParameter(new PSSParameterSpec(jdkName, "MGF1", new MGF1ParameterSpec(jdkName), saltLength, 1));
            }
            // JDK verification shows that Vault's output is in the standard signature encoding for
            // each algorithm.
            jdk.initVerify(jdkPublicKey(algorithm.getValue()[0], key));
            jdk.update(MESSAGE);
            assertTrue(jdk.verify(signed), algorithm.getKey());

            // Verifies again, this time through Vault using the VaultPublicKey.
            vaultSignature.initVerify(key.getPublicKey());
            vaultSignature.update(MESSAGE);
            assertTrue(vaultSignature.verify(signed), algorithm.getKey());
            // verify resets the Signature, so only "changed" is fed this time, and a different
            // message must not verify.
            vaultSignature.update("changed".getBytes(StandardCharsets.UTF_8));
            assertFalse(vaultSignature.verify(signed), algorithm.getKey());
        }
    }

    @Test
    void ciphersRoundTripThroughVault() throws Exception {
        final Map<String, String> algorithms = Map.of("AES/GCM/NoPadding", "aes", "ChaCha20-Poly1305", "chacha",
                "RSA/ECB/OAEPWithSHA-256AndMGF1Padding", "rsa");
        for (Map.Entry<String, String> algorithm : algorithms.entrySet()) {
            final CryptoKey key = key(algorithm.getValue());
            final Cipher cipher = Cipher.getInstance(algorithm.getKey(), key.getProvider());
            // Symmetric keys have no public half, so they encrypt with the secret key. RSA
            // encrypts with its public key and decrypts with its private one.
            cipher.init(Cipher.ENCRYPT_MODE, key.getPublicKey() == null ? key.getKey() : key.getPublicKey());
            final byte[] encrypted = cipher.doFinal(MESSAGE);
            cipher.init(Cipher.DECRYPT_MODE, key.getKey());
            assertArrayEquals(MESSAGE, cipher.doFinal(encrypted), algorithm.getKey());
        }
    }

    @Test
    void macsThroughVault() throws Exception {
        final CryptoKey key = key("aes");
        for (String algorithm : new String[] {"HmacSHA224", "HmacSHA256", "HmacSHA384", "HmacSHA512"}) {
            final Mac mac = Mac.getInstance(algorithm, key.getProvider());
            mac.init(key.getKey());
            final byte[] first = mac.doFinal(MESSAGE);
            assertEquals(mac.getMacLength(), first.length);
            // An equal second result also shows that doFinal cleared the buffered input; otherwise
            // "message" would have been sent twice.
            assertArrayEquals(first, mac.doFinal(MESSAGE), algorithm);
            assertFalse(java.util.Arrays.equals(first, mac.doFinal("other".getBytes(StandardCharsets.UTF_8))));
        }
    }

    @Test
    void refusedParametersKeysAndData() throws Exception {
        final CryptoKey rsa = key("rsa");
        final Signature pss = Signature.getInstance("RSASSA-PSS", rsa.getProvider());
        // Each spec departs from PSS_256 in exactly one respect: the MGF1 digest, a 20-byte salt,
        // trailer field 2, and SHA-1 throughout.
        for (PSSParameterSpec refused : new PSSParameterSpec[] {
                new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA384, 32, 1),
                new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 20, 1),
                new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 2),
                new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, 20, 1)}) {
            assertThrows(InvalidAlgorithmParameterException.class, () -> pss.setParameter(refused));
        }
        // After every refusal no parameters have been set, and signing with the generic PSS name
        // cannot start without them.
        assertThrows(IllegalStateException.class, () -> pss.initSign((java.security.PrivateKey) rsa.getKey()));

        final Signature signature = Signature.getInstance("SHA256WithRSA", rsa.getProvider());
        // A plain JDK RSA public key is not a Vault key, so init refuses it.
        assertThrows(InvalidKeyException.class, () -> signature.initVerify(jdkPublicKey("rsa", rsa)));
        // Taken from the RSA key's provider, which shows that the provider serves every algorithm
        // and that the key decides at init.
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding", rsa.getProvider());
        // Any key object not held in Vault is refused at init, whatever its bytes.
        assertThrows(InvalidKeyException.class,
                () -> cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES")));

        cipher.init(Cipher.ENCRYPT_MODE, key("aes").getKey());
        final byte[] encrypted = cipher.doFinal(MESSAGE);
        // Flipping one bit in the last byte makes authenticated decryption fail.
        encrypted[encrypted.length - 1] ^= 1;
        cipher.init(Cipher.DECRYPT_MODE, key("aes").getKey());
        assertThrows(BadPaddingException.class, () -> cipher.doFinal(encrypted));
        // init accepts the ECDSA key. Vault's refusal to encrypt with it surfaces only on doFinal,
        // as BadPaddingException.
        cipher.init(Cipher.ENCRYPT_MODE, key("p256").getKey());
        assertThrows(BadPaddingException.class, () -> cipher.doFinal(MESSAGE));
    }
}
