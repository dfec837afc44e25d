/*
 * Tests the Vault login token stores and the transit and key-value secret stores against a
 * VaultStandIn server and a local OAuth2 server, both started once for the class. The server runs
 * namespace "team" with a 60-second token TTL, an AppRole, a JWT role checked against the OAuth2
 * server's JWKS, an RSA key "signing" with two versions, an AES key "data" and a key-value secret
 * "app" written twice. Each store is built from config(), which maps purposes to Vault names
 * through NAMES and reads time from the shared MutableClock. Because that clock is static and only
 * moves forward, every advance stays in effect for the tests that run later.
 */
package org.braledex.secrets.vault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import no.nav.security.mock.oauth2.MockOAuth2Server;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.keys.CryptoKey;
import org.braledex.secrets.keys.KeyUsage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.vault.VaultStandIn;

class VaultSecretStoresTest {
    private static final Purpose<CryptoKey> RSA = Purpose.purpose("rsa", CryptoKey.class);
    private static final Purpose<CryptoKey> AES = Purpose.purpose("aes", CryptoKey.class);
    private static final Purpose<GenericSecret> APP = Purpose.purpose("app", GenericSecret.class);
    /**
     * Purpose-to-name table read by the config's purpose mapping; a purpose missing from it maps
     * to null.
     */
    private static final Map<Purpose<?>, String> NAMES = Map.of(RSA, "signing", AES, "data", APP, "app");
    /**
     * Lets expiry be tested without waiting. Time moved here stays moved for the rest of the
     * class.
     */
    private static final MutableClock CLOCK = new MutableClock();
    private static MockOAuth2Server oauth2;
    private static VaultStandIn vault;

    @BeforeAll
    static void start() throws Exception {
        oauth2 = new MockOAuth2Server();
        // Port 0 lets the system pick a free port, so the JWKS URL is read from the running server
        // rather than fixed.
        oauth2.start(InetAddress.getByName("127.0.0.1"), 0);
        // Port 0 again; the base URI is read later through getUri. The two "--secret" values for
        // "app" become versions 1 and 2 in the order given.
        vault = VaultStandIn.start("--port", "0", "--namespace", "team", "--ttl", "60", "--approle", "role:s3cret",
                "--jwt-role", "svc", "--jwks", oauth2.jwksUrl("default").toString(),
                "--key", "signing:rsa-2048:2", "--key", "data:aes256-gcm96",
                "--secret", "app={\"user\":\"a\"}", "--secret", "app={\"user\":\"b\"}");
    }

    @AfterAll
    static void stop() {
        vault.stop();
        oauth2.shutdown();
    }

    static VaultConfig config() {
        return VaultConfig.builder().withBaseUri(vault.getUri()).withNamespace("team").withClock(CLOCK)
                .withPurposeMapping(NAMES::get).build();
    }

    /**
     * Wraps a fixed credential as a VAULT_LOGIN_TOKEN secret, which the login stores take as their
     * input.
     */
    static SecretReference<GenericSecret> constant(String value) throws NoSuchSecretException {
        return SecretReference.constant(new SecretBuilder().password(value.toCharArray())
                .build(VaultConfig.VAULT_LOGIN_TOKEN));
    }

    static SecretReference<GenericSecret> appRoleToken() throws NoSuchSecretException {
        return AppRoleTokenStore.createTokenReference("role", constant("s3cret"), config());
    }

    @Test
    void appRoleLoginKeepsTheTokenUntilItExpires() throws Exception {
        final SecretReference<GenericSecret> token = appRoleToken();
        final GenericSecret first = token.getAsync().getOrThrowIfInterrupted();
        // The expiry is the clock's time plus the server's 60-second TTL.
        assertEquals(CLOCK.instant().plusSeconds(60), first.getExpiry());
        // An equal stable id on the second fetch shows the cached token was returned without
        // logging in again.
        assertEquals(first.getStableId(), token.getAsync().getOrThrowIfInterrupted().getStableId());
        CLOCK.advance(Duration.ofSeconds(60));
        // After 60 seconds the clock reaches the expiry, so the next fetch logs in again and gets
        // a new token.
        assertNotEquals(first.getStableId(), token.getAsync().getOrThrowIfInterrupted().getStableId());

        // A wrong credential fails only when the token is fetched, not when the reference is
        // created.
        assertThrows(NoSuchSecretException.class, () -> AppRoleTokenStore.createTokenReference("role",
                constant("wrong"), config()).getAsync().getOrThrowIfInterrupted());
        // A blank role name is refused at once, while the reference is being created.
        assertThrows(IllegalArgumentException.class, () -> AppRoleTokenStore.createTokenReference(" ",
                constant("s3cret"), config()));
        // Namespace "x" differs from the server's "team", so the login is refused even though the
        // role and credential are correct.
        final VaultConfig otherNamespace = VaultConfig.builder().withBaseUri(vault.getUri()).withNamespace("x").build();
        assertThrows(NoSuchSecretException.class, () -> AppRoleTokenStore.createTokenReference("role",
                constant("s3cret"), otherNamespace).getAsync().getOrThrowIfInterrupted());
    }

    @Test
    void jwtLoginWithATokenOfTheAuthorizationServer() throws Exception {
        // A JWT signed by the OAuth2 server, whose keys the Vault server checks through the JWKS
        // URL.
        final String jwt = oauth2.issueToken("default", "svc", "vault").serialize();
        final GenericSecret token = JwtAuthenticationTokenStore.createTokenReference("svc", constant(jwt), config())
                .getAsync().getOrThrowIfInterrupted();
        assertEquals(CLOCK.instant().plusSeconds(60), token.getExpiry());
        // Keeps the header and payload up to the last dot and replaces only the signature segment,
        // so the token parses but fails the signature check.
        final String forged = jwt.substring(0, jwt.lastIndexOf('.') + 1) + "AAAA";
        assertThrows(NoSuchSecretException.class, () -> JwtAuthenticationTokenStore.createTokenReference("svc",
                constant(forged), config()).getAsync().getOrThrowIfInterrupted());
    }

    @Test
    void transitKeysByVersion() throws Exception {
        // The transit store logs in through the AppRole token reference, which is fetched as
        // needed.
        final VaultTransitSecretStore store = new VaultTransitSecretStore(appRoleToken(), config());
        final CryptoKey active = store.getActive(RSA).getOrThrowIfInterrupted();
        // The stable id is the key version as a string, and the active version is the newest one,
        // 2 of 2.
        assertEquals("2", active.getStableId());
        assertInstanceOf(VaultPrivateKey.class, active.getKey());
        // The public half carries the same version as the private half.
        assertEquals(2, assertInstanceOf(VaultPublicKey.class, active.getPublicKey()).getKeyVersion());
        assertInstanceOf(VaultTransitProvider.class, active.getProvider());
        assertEquals(VaultKeyType.RSA_2048.getKeyUsages(), active.getKeyUsages());
        // A named lookup takes the version number as its name, so "1" returns the older RSA
        // version.
        assertEquals(1, ((VaultKey) store.getNamed(RSA, "1").getOrThrowIfInterrupted().getKey()).getKeyVersion());
        // Sorted because the stream's order is not part of the contract.
        assertEquals(List.of("1", "2"), store.getValid(RSA).getOrThrowIfInterrupted().map(Secret::getStableId)
                .sorted().collect(Collectors.toList()));

        final CryptoKey aes = store.getActive(AES).getOrThrowIfInterrupted();
        assertInstanceOf(VaultSecretKey.class, aes.getKey());
        // The AES key gets every usage except certificate verification.
        assertEquals(EnumSet.complementOf(EnumSet.of(KeyUsage.VERIFY_CERTIFICATE)), aes.getKeyUsages());
        // A Purpose built anew, not the RSA constant, is expected to find no key.
        assertThrows(NoSuchSecretException.class, () -> store.getActive(Purpose.purpose("rsa", CryptoKey.class))
                .getOrThrowIfInterrupted());
    }

    @Test
    void keyValueSecretsByVersion() throws Exception {
        final VaultKeyValueSecretStore store = new VaultKeyValueSecretStore(appRoleToken(), config());
        final GenericSecret active = store.getActive(APP).getOrThrowIfInterrupted();
        // The key-value secret's active version is the last one written.
        assertEquals("2", active.getStableId());
        assertEquals("{\"user\":\"b\"}", active.revealAsUtf8(String::new));
        // Key-value secrets carry no expiry.
        assertNull(active.getExpiry());
        assertEquals("{\"user\":\"a\"}", store.getNamed(APP, "1").getOrThrowIfInterrupted().revealAsUtf8(String::new));
        assertEquals(List.of("{\"user\":\"a\"}", "{\"user\":\"b\"}"), store.getValid(APP).getOrThrowIfInterrupted()
                .map(secret -> secret.revealAsUtf8(String::new)).sorted().collect(Collectors.toList()));
        // Only versions 1 and 2 exist, so version 3 is not found.
        assertThrows(NoSuchSecretException.class, () -> store.getNamed(APP, "3").getOrThrowIfInterrupted());
    }

    /** A clock that tests move forward. */
    static final class MutableClock extends Clock {
        /**
         * A fixed start makes the expiry asserts exact.
         */
        private Instant now = Instant.parse("2026-01-01T00:00:00Z");

        void advance(Duration duration) {
            now = now.plus(duration);
        }

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Always UTC, so a request for another zone returns this same clock.
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }
    }
}
