/*
 * Tests AccessTokenSecretStore against an in-process mock OAuth2 server on loopback, shared by all
 * tests. Each test builds a store through store(), calls getActive and then takes the recorded
 * token request from the server's queue. It decodes that request's form body to check the grant
 * parameters. Requests queue up across tests, so drainRequests empties the queue first. Poll
 * returns null once nothing more is taken, which lets tests assert that no request was sent. The
 * fixed clock makes every expected expiry an exact instant.
 */
package org.braledex.secrets.oauth2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.SignedJWT;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import okhttp3.mockwebserver.RecordedRequest;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.secrets.credentials.PrincipalAndSecret;
import org.braledex.util.encode.Base64;
import org.braledex.util.encode.Base64url;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.promise.Promises;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AccessTokenSecretStoreTest {
    private static final Purpose<GenericSecret> PURPOSE = Purpose.purpose("token", GenericSecret.class);
    /**
     * With a fixed instant, an expiry is exactly this instant plus expires_in, e.g. 3600 seconds
     * gives 2026-01-01T01:00:00Z.
     */
    private static final Clock CLOCK = Clock.fixed(Instant.parse("2026-01-01T00:00:00Z"), ZoneOffset.UTC);
    /**
     * 46 characters, inside the 43 to 128 characters PKCE (RFC 7636) allows for a code verifier.
     */
    private static final String VERIFIER = "verifier-0123456789-0123456789-0123456789-0123";
    private static final String REDIRECT_URI = "http://127.0.0.1/callback";
    private static MockOAuth2Server server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new MockOAuth2Server();
        // Port 0 lets the server pick a free port; endpoint URLs are read back from the server
        // afterwards.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @AfterAll
    static void stopServer() {
        server.shutdown();
    }

    @BeforeEach
    void drainRequests() throws Exception {
        // Short 10 ms polls discard requests left queued by earlier tests until none is taken.
        while (poll(10) != null) {
            // requests of earlier tests
        }
    }

    @Test
    void clientCredentialsWithClientSecretBasic() throws Exception {
        // Both ways of configuring Basic authentication must produce the same header and form.
        final List<UnaryOperator<AccessTokenSecretStore.Builder>> forms = List.of(
                b -> b.withClientSecretBasicAuth("my client", secret("s:cret")),
                b -> b.withClientSecretBasicAuth(CredentialPair.fixedPrincipalCredentialPair("my client", secret("s:cret"))));
        for (UnaryOperator<AccessTokenSecretStore.Builder> auth : forms) {
            // A one-element array lets the lambda below record the raw response body, so the test
            // can compare it with what the store parsed.
            final String[] reply = new String[1];
            final HttpClientHandler http = new HttpClientHandler();
            final GenericSecret token = store(new ClientCredentialsGrantTypeHandler(List.of("read")),
                    b -> auth.apply(b).withHandler((context, request) -> http.handle(context, request)
                            .thenOnResult(response -> reply[0] = response.getEntity().getString())))
                    .getActive(PURPOSE).getOrThrowIfInterrupted();
            final RecordedRequest request = tokenRequest();
            // Id and secret are form-url-encoded before joining, so the space becomes + and the
            // colon in the secret becomes %3A, leaving one unencoded colon as the separator.
            assertEquals("Basic " + Base64.encode("my+client:s%3Acret".getBytes(StandardCharsets.UTF_8)),
                    request.getHeader("Authorization"));
            assertEquals(Map.of("grant_type", "client_credentials", "scope", "read"), form(request));
            final String accessToken = token.revealAsUtf8(String::new);
            final Map<?, ?> json = new ObjectMapper().readValue(reply[0], Map.class);
            assertEquals(json.get("access_token"), accessToken);
            // Expiry is the fixed clock plus expires_in from the raw reply.
            assertEquals(CLOCK.instant().plusSeconds(((Number) json.get("expires_in")).longValue()), token.getExpiry());
            // The stable id is the base64url SHA-256 digest of the token's UTF-8 bytes.
            assertEquals(Base64url.encode(MessageDigest.getInstance("SHA-256")
                    .digest(accessToken.getBytes(StandardCharsets.UTF_8))), token.getStableId());
        }
    }

    @Test
    void clientCredentialsWithClientSecretPost() throws Exception {
        final List<UnaryOperator<AccessTokenSecretStore.Builder>> forms = List.of(
                b -> b.withClientSecretPostAuth("my client", secret("s&cret")),
                b -> b.withClientSecretPostAuth(CredentialPair.fixedPrincipalCredentialPair("my client", secret("s&cret"))));
        for (UnaryOperator<AccessTokenSecretStore.Builder> auth : forms) {
            store(new ClientCredentialsGrantTypeHandler(), auth).getActive(PURPOSE).getOrThrowIfInterrupted();
            // The & in the secret is percent-encoded in the body, so the form decodes it back as a
            // single client_secret value.
            assertEquals(Map.of("grant_type", "client_credentials", "client_id", "my client", "client_secret", "s&cret"),
                    form(tokenRequest()));
        }
    }

    @Test
    void authorizationCodeWithPkceThenRefreshToken() throws Exception {
        // The code is bound to the S256 challenge of VERIFIER, so the token request must carry the
        // same verifier.
        final String code = authorizationCode();
        final AccessTokenSecretStore store = store(
                new AuthorizationCodeGrantTypeHandler("app", code, REDIRECT_URI, VERIFIER), b -> b);
        final GenericSecret first = store.getActive(PURPOSE).getOrThrowIfInterrupted();
        assertEquals(Map.of("grant_type", "authorization_code", "client_id", "app", "code", code,
                "redirect_uri", REDIRECT_URI, "code_verifier", VERIFIER), form(tokenRequest()));

        // The second getActive also sends a token request, this time a refresh_token grant with
        // the refresh token from the first reply, and yields a different token.
        final GenericSecret second = store.getActive(PURPOSE).getOrThrowIfInterrupted();
        final Map<String, String> refresh = form(tokenRequest());
        assertEquals("refresh_token", refresh.get("grant_type"));
        assertEquals("app", refresh.get("client_id"));
        assertTrue(refresh.containsKey("refresh_token"));
        assertNotEquals(first.getStableId(), second.getStableId());
    }

    @Test
    void refusedRefreshFallsBackToTheInitialGrant() throws Exception {
        final HttpClientHandler http = new HttpClientHandler();
        final AccessTokenSecretStore store = store(new AuthorizationCodeGrantTypeHandler("app", authorizationCode(),
                REDIRECT_URI, VERIFIER), b -> b.withHandler(
                        (context, request) -> {
                            // The body is read before forwarding, because only the request shows
                            // which grant is being sent.
                            final boolean refresh = request.getEntity().getString().contains("grant_type=refresh_token");
                            // Refresh requests still reach the server and are recorded, but their
                            // response is replaced by a 400 invalid_grant.
                            return http.handle(context, request).then(response -> {
                                final Response refused = new Response(new Status(400));
                                refused.getEntity().setBytes("{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
                                return refresh ? refused : response;
                            });
                        }));
        // Three calls give five requests: authorization_code, then refresh_token refused followed
        // by authorization_code, twice.
        for (int i = 0; i < 3; i++) {
            store.getActive(PURPOSE).getOrThrowIfInterrupted();
        }
        final List<String> grants = new ArrayList<>();
        // Polls until the queue is empty, keeping the grant types in the order they were sent.
        for (RecordedRequest request; (request = poll(10)) != null; ) {
            grants.add(form(request).get("grant_type"));
        }
        assertEquals(List.of("authorization_code", "refresh_token", "authorization_code", "refresh_token",
                "authorization_code"), grants);
    }

    @Test
    void resourceOwnerPassword() throws Exception {
        @SuppressWarnings("removal")
        final List<GrantTypeHandler> handlers = List.of(
                new ResourceOwnerPasswordGrantTypeHandler("app",
                        CredentialPair.fixedPrincipalCredentialPair("alice", secret("p@ss"))),
                new ResourceOwnerPasswordGrantTypeHandler("app", "alice", secret("p@ss"), List.of("profile")));
        for (GrantTypeHandler handler : handlers) {
            final GenericSecret token = store(handler, b -> b).getActive(PURPOSE).getOrThrowIfInterrupted();
            final Map<String, String> form = form(tokenRequest());
            assertEquals("password", form.get("grant_type"));
            assertEquals("alice", form.get("username"));
            assertEquals("p@ss", form.get("password"));
            // The mock server issues a JWT whose subject is the username from the password grant.
            assertEquals("alice", SignedJWT.parse(token.revealAsUtf8(String::new)).getJWTClaimsSet().getSubject());
        }
    }

    @Test
    void resourceOwnerPasswordWaitsForTheOwnerCredentials() throws Exception {
        // The owner's credentials stay unresolved, so getActive returns a pending promise and the
        // token request waits until handleResult supplies them.
        final PromiseImpl<PrincipalAndSecret<GenericSecret>, NoSuchSecretException> owner = PromiseImpl.create();
        final Promise<GenericSecret, NoSuchSecretException> token = store(
                new ResourceOwnerPasswordGrantTypeHandler("app", () -> owner), b -> b).getActive(PURPOSE);
        owner.handleResult(new PrincipalAndSecret<>("vera", secret("pw").getAsync().getOrThrowIfInterrupted()));
        assertEquals("vera", SignedJWT.parse(token.getOrThrowIfInterrupted().revealAsUtf8(String::new))
                .getJWTClaimsSet().getSubject());
        assertEquals("pw", form(tokenRequest()).get("password"));

        // When the owner's credentials fail, getActive fails with NoSuchSecretException and no
        // request reaches the server.
        final AccessTokenSecretStore unreadable = store(new ResourceOwnerPasswordGrantTypeHandler("app",
                () -> Promises.newExceptionPromise(new NoSuchSecretException(PURPOSE, "owner"))), b -> b);
        assertThrows(NoSuchSecretException.class, () -> unreadable.getActive(PURPOSE).getOrThrowIfInterrupted());
        assertNull(poll(10));
    }

    @Test
    void jwtBearerReadsTheAssertionOnEachRequest() throws Exception {
        // The assertion is a JWT issued by the same mock server with subject svc, and the token
        // that comes back carries that subject.
        final SecretReference<GenericSecret> assertion = secret(server.issueToken("default", "svc", "default").serialize());
        final AccessTokenSecretStore store = store(new JwtBearerGrantTypeHandler(assertion, "app", List.of("api")), b -> b);
        // Two rounds show that the assertion is read and sent again on each request.
        for (int i = 0; i < 2; i++) {
            final GenericSecret token = store.getActive(PURPOSE).getOrThrowIfInterrupted();
            final Map<String, String> form = form(tokenRequest());
            assertEquals("urn:ietf:params:oauth:grant-type:jwt-bearer", form.get("grant_type"));
            assertEquals(assertion.getAsync().getOrThrowIfInterrupted().revealAsUtf8(String::new), form.get("assertion"));
            assertEquals("svc", SignedJWT.parse(token.revealAsUtf8(String::new)).getJWTClaimsSet().getSubject());
        }
    }

    @Test
    void failuresAndSharedRequests() throws Exception {
        final AccessTokenSecretStore store = store(new ClientCredentialsGrantTypeHandler("app"), b -> b);
        // A separate Purpose with the same name and type is refused, so the name alone does not
        // match the store's purpose.
        final Purpose<GenericSecret> other = Purpose.purpose("token", GenericSecret.class);
        assertThrows(NoSuchSecretException.class, () -> store.getActive(other).getOrThrowIfInterrupted());
        // getNamed fails, and getValid yields an empty stream; with getActive on the other
        // purpose, none of the three sends a request.
        assertThrows(NoSuchSecretException.class, () -> store.getNamed(PURPOSE, "x").getOrThrowIfInterrupted());
        assertEquals(0, store.getValid(PURPOSE).getOrThrowIfInterrupted().count());
        assertNull(poll(10));

        // This getActive fails, yet the failed call and the refresh together send two
        // client_credentials requests.
        assertThrows(NoSuchSecretException.class, () -> store.getActive(PURPOSE).getOrThrowIfInterrupted());
        store.refresh();
        assertEquals("client_credentials", form(tokenRequest()).get("grant_type"));
        assertEquals("client_credentials", form(tokenRequest()).get("grant_type"));

        // A refresh-token handler is rejected as the initial grant.
        assertThrows(IllegalArgumentException.class,
                () -> AccessTokenSecretStore.builder().withInitialGrantTypeHandler(new RefreshTokenGrantTypeHandler("a", "r")));

        final List<PromiseImpl<Response, NeverThrowsException>> sent = new ArrayList<>();
        // The handler never answers on its own; it keeps each pending reply so the test decides
        // when the response arrives.
        final AccessTokenSecretStore slow = store(new ClientCredentialsGrantTypeHandler("app"), b -> b.withHandler(
                (context, request) -> {
                    final PromiseImpl<Response, NeverThrowsException> reply = PromiseImpl.create();
                    sent.add(reply);
                    return reply;
                }));
        final Promise<GenericSecret, NoSuchSecretException> first = slow.getActive(PURPOSE);
        final Promise<GenericSecret, NoSuchSecretException> second = slow.getActive(PURPOSE);
        // Calls made while a request is pending share one promise, and refresh does not send a
        // second request, so sent holds one.
        assertSame(second, slow.getActive(PURPOSE));
        slow.refresh();
        assertEquals(1, sent.size());
        final Response ok = new Response(new Status(200));
        // The reply has no expires_in, and the second assertion below shows the expiry then
        // defaults to the clock plus 3600 seconds.
        ok.getEntity().setBytes("{\"access_token\":\"t\"}".getBytes(StandardCharsets.UTF_8));
        sent.get(0).handleResult(ok);
        assertEquals("t", first.getOrThrowIfInterrupted().revealAsUtf8(String::new));
        assertEquals(CLOCK.instant().plusSeconds(3600), second.getOrThrowIfInterrupted().getExpiry());
        // Once the pending request has completed, refresh sends a new one.
        slow.refresh();
        assertEquals(2, sent.size());
    }

    /** Takes a code from the server's authorize endpoint, for {@link #VERIFIER} by PKCE S256. */
    private static String authorizationCode() throws Exception {
        // S256 challenge: base64url of the SHA-256 digest of the verifier's ASCII bytes.
        final String challenge = Base64url.encode(MessageDigest.getInstance("SHA-256")
                .digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));
        final URI authorize = URI.create(server.authorizationEndpointUrl("default") + "?client_id=app&response_type=code"
                + "&scope=openid&state=xyz&nonce=n&redirect_uri=" + REDIRECT_URI
                + "&code_challenge_method=S256&code_challenge=" + challenge);
        // The JDK client does not follow redirects by default, so the authorize response's
        // Location header can be read; it carries the code in its query.
        final String location = HttpClient.newHttpClient().send(HttpRequest.newBuilder(authorize).build(),
                BodyHandlers.discarding()).headers().firstValue("Location").orElseThrow();
        // Consumes the recorded authorize request so that tokenRequest does not take it for a
        // token request.
        poll(5000);
        return form(URI.create(location).getRawQuery()).get("code");
    }

    private static AccessTokenSecretStore store(GrantTypeHandler grant, UnaryOperator<AccessTokenSecretStore.Builder> auth)
            throws Exception {
        // The operator is applied after the common settings, so a test can add authentication or
        // replace the handler.
        return auth.apply(AccessTokenSecretStore.builder().forPurpose(PURPOSE).withClock(CLOCK)
                .withTokenEndpoint(server.tokenEndpointUrl("default").toString())
                .withInitialGrantTypeHandler(grant)).build();
    }

    private static SecretReference<GenericSecret> secret(String value) {
        try {
            // Wraps the checked exception so that secret() can be called inside lambdas and
            // List.of initialisers.
            return SecretReference.constant(new SecretBuilder().password(value.toCharArray()).build(PURPOSE));
        } catch (NoSuchSecretException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RecordedRequest tokenRequest() {
        return poll(5000);
    }

    /**
     * Any RuntimeException from takeRequest is taken as no request and gives null, which callers
     * use to detect an empty queue.
     */
    private static RecordedRequest poll(long millis) {
        try {
            return server.takeRequest(millis, TimeUnit.MILLISECONDS);
        } catch (RuntimeException noRequest) {
            return null;
        }
    }

    private static Map<String, String> form(RecordedRequest request) {
        // Reading a clone leaves the recorded body unconsumed.
        return form(request.getBody().clone().readUtf8());
    }

    private static Map<String, String> form(String encoded) {
        final Map<String, String> form = new HashMap<>();
        // Splits on & and then on the first =, e.g. "grant_type=client_credentials&scope=read"
        // gives two entries; a repeated key keeps its last value.
        for (String field : encoded.split("&")) {
            final String[] parts = field.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return form;
    }
}
