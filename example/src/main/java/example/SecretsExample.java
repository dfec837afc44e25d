/*
 * Runs the library end to end from seven command-line arguments and prints each result. The client
 * id and secret, the AppRole role id and secret id are wrapped as constant secret references by
 * fixed. An OAuth2 token store fetches one access token with HTTP Basic client authentication, and
 * only that token is kept. A single VaultConfig, whose purpose mapping names the transit key, is
 * shared by the AppRole login reference and the transit store. That store resolves the signing
 * key. A JCA Signature from the key's own provider then signs a fixed message and verifies it with
 * the key's public key.
 */
package example;

import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Clock;
import java.util.Base64;

import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.oauth2.AccessTokenSecretStore;
import org.braledex.secrets.oauth2.ClientCredentialsGrantTypeHandler;
import org.braledex.secrets.vault.AppRoleTokenStore;
import org.braledex.secrets.vault.VaultConfig;
import org.braledex.secrets.vault.VaultTransitSecretStore;

/**
 * Uses the library as a program would: an access token from a token endpoint by the client credentials grant, then a
 * Vault login with AppRole, a key from Vault's transit engine, and a signature made and verified through the key's
 * provider.
 */
public final class SecretsExample {
    /**
     * Labels only the constant secrets that fixed builds from command-line arguments; no store
     * looks it up.
     */
    private static final Purpose<GenericSecret> ARGUMENT = Purpose.purpose("argument", GenericSecret.class);

    private SecretsExample() {
    }

    /**
     * Runs the example.
     *
     * @param args tokenEndpoint clientId clientSecret vaultUri roleId secretId keyName
     * @throws Exception when a step fails
     */
    public static void main(String[] args) throws Exception {
        // System.exit does not return, so the args indexing below only runs with exactly seven
        // arguments.
        if (args.length != 7) {
            System.err.println("Arguments: tokenEndpoint clientId clientSecret vaultUri roleId secretId keyName");
            System.exit(2);
        }
        final Purpose<GenericSecret> accessToken = Purpose.purpose("accessToken", GenericSecret.class);
        // getOrThrowIfInterrupted blocks until the token request completes; the store itself is
        // discarded once the token is read.
        final GenericSecret token = AccessTokenSecretStore.builder().forPurpose(accessToken)
                .withTokenEndpoint(args[0]).withClock(Clock.systemUTC())
                .withClientSecretBasicAuth(CredentialPair.fixedPrincipalCredentialPair(args[1], fixed(args[2])))
                .withInitialGrantTypeHandler(new ClientCredentialsGrantTypeHandler())
                .build().getActive(accessToken).getOrThrowIfInterrupted();
        // Only the first 20 characters of the token are revealed into the printed string.
        System.out.println("Access token: " + token.revealAsUtf8(chars -> new String(chars, 0, 20)) + "...,"
                + " expires " + token.getExpiry());

        final Purpose<CryptoKey> signing = Purpose.purpose("signing", CryptoKey.class);
        // The mapping compares by identity, so only this signing Purpose instance maps to the key
        // name in args[6]; every other purpose maps to null.
        final VaultConfig config = VaultConfig.builder().withBaseUri(args[3])
                .withPurposeMapping(purpose -> purpose == signing ? args[6] : null).build();
        // The login reference authenticates with the role id and a constant secret id, and is then
        // passed to the transit store.
        final SecretReference<GenericSecret> login = AppRoleTokenStore.createTokenReference(args[4], fixed(args[5]),
                config);
        System.out.println("Vault login token accessor: " + login.getAsync().getOrThrowIfInterrupted().getStableId());
        // The transit store authenticates through the login reference and resolves the signing
        // purpose to the key named in the config.
        final CryptoKey key = new VaultTransitSecretStore(login, config).getActive(signing).getOrThrowIfInterrupted();
        System.out.println("Key " + args[6] + ": version " + key.getStableId() + ", usages " + key.getKeyUsages());

        // The signature algorithm follows the public key's algorithm: an "EC" key gives
        // SHA256WithECDSA, and any value other than RSA or EC falls through to Ed25519.
        final String algorithm = switch (key.getPublicKey().getAlgorithm()) {
        case "RSA" -> "SHA256WithRSA";
        case "EC" -> "SHA256WithECDSA";
        default -> "Ed25519";
        };
        final byte[] message = "Signed through Vault".getBytes(StandardCharsets.UTF_8);
        // The Signature is taken from the key's own provider, so signing and verifying run through
        // that provider and not a default JCA one.
        final Signature vault = Signature.getInstance(algorithm, key.getProvider());
        vault.initSign((PrivateKey) key.getKey());
        vault.update(message);
        final byte[] signature = vault.sign();
        System.out.println(algorithm + " signature: " + Base64.getEncoder().encodeToString(signature));
        // initVerify resets the Signature, so the message must be fed again before verify.
        vault.initVerify(key.getPublicKey());
        vault.update(message);
        System.out.println("Verified through Vault with the key's public key: " + vault.verify(signature));
    }

    /**
     * Turns a plain argument into a constant secret reference; NoSuchSecretException comes from
     * the declared signature of build.
     */
    private static SecretReference<GenericSecret> fixed(String value) throws NoSuchSecretException {
        return SecretReference.constant(new SecretBuilder().password(value.toCharArray())
                .build(ARGUMENT));
    }
}
