package org.braledex.secrets.oauth2;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import org.braledex.http.Client;
import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.HttpApplicationException;
import org.braledex.http.filter.Filters;
import org.braledex.http.handler.Handlers;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.http.oauth2.ClientSecretPostAuthenticationFilter;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretStore;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.util.CloseSilentlyAsyncFunction;
import org.braledex.util.encode.Base64url;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;
import org.braledex.util.promise.Promises;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A specialized {@link GenericSecret} SecretStore that obtains and renews OAuth2 access tokens from an authorization
 * server, using one of the configured {@link GrantTypeHandler} implementations. This store returns the access
 * token as the sole active secret when requested, always in the context of the {@link Purpose} the store was
 * initially configured with - {@link #getNamed(Purpose, String)} and {@link #getValid(Purpose)} always return
 * exceptions or empty streams (respectively) and providing a different purpose throws a {@link NoSuchSecretException}
 * when calling {@link #getActive(Purpose)}.
 * <p>
 * The store keeps one shared refresh promise and one current grant handler, so concurrent
 * callers share a single token request instead of each contacting the token endpoint.
 */
public final class AccessTokenSecretStore implements SecretStore<GenericSecret> {
    private static final Logger logger = LoggerFactory.getLogger(AccessTokenSecretStore.class);
    private final Client httpClient;
    private final URI tokenEndpoint;
    private final Clock clock;
    private final Purpose<GenericSecret> purpose;
    private final GrantTypeHandler initialGrantType;
    /**
     * Volatile because a completed token response can swap in a refresh token handler on a promise
     * callback thread, while other threads read it when starting the next request.
     */
    private volatile GrantTypeHandler grantType; //grantType could change from initialGrantType to refreshTokenGrant
    /**
     * Holds the promise of the most recent or in-flight token request; compareAndSet on it acts as
     * the lock that lets only one caller start a new request.
     */
    private final AtomicReference<Promise<GenericSecret, NoSuchSecretException>> currentRefreshPromise;

    private AccessTokenSecretStore(Purpose<GenericSecret> purpose, Client httpClient, URI tokenEndpoint, Clock clock, GrantTypeHandler initialGrantTypeHandler) {
        logger.trace("Constructing access token store for purpose {}: tokenEndpoint={}, grant={}", purpose, tokenEndpoint, initialGrantTypeHandler);
        // This is checked here as well as in the builder because the refresh grant is only a
        // fallback. On failure the store resets to the initial handler, so that handler must be
        // able to obtain a token without a refresh token.
        if (initialGrantTypeHandler instanceof RefreshTokenGrantTypeHandler) {
            throw new IllegalArgumentException("Refresh token grant cannot be the initial grant type.");
        }
        this.purpose = Objects.requireNonNull(purpose, "Purpose is null");
        this.httpClient = Objects.requireNonNull(httpClient, "HTTP client is null");
        this.clock = Objects.requireNonNull(clock, "Clock is null");
        this.tokenEndpoint = Objects.requireNonNull(tokenEndpoint, "Token endpoint URI is null");
        this.initialGrantType = Objects.requireNonNull(initialGrantTypeHandler, "Grant type handler is null");
        this.grantType = this.initialGrantType;
        // Starts with an already completed promise holding null, so the first refresh() call sees
        // a done promise and always starts a real token request.
        this.currentRefreshPromise = new AtomicReference<>(Promises.newResultPromise(null));
    }

    /**
     * Obtains a new, empty builder to configure an AccessTokenSecretStore instance.
     *
     * @return The builder instance to be used with method call chaining.
     */
    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Class<GenericSecret> getStoredType() {
        return GenericSecret.class;
    }

    @Override
    public <S extends GenericSecret> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose) {
        // Only the configured purpose is served; any other purpose, including null, fails with
        // NoSuchSecretException rather than returning the access token under a different purpose.
        if (!Objects.equals(this.purpose, purpose)) {
            logger.trace("Attempt to get active secret for incorrect purpose: requested purpose={}, configured purpose={}",
                    purpose, this.purpose);
            return Promises.newExceptionPromise(new NoSuchSecretException(purpose));
        }

        // Every getActive call with the configured purpose starts a new token request unless one
        // is in flight. The unchecked cast is sound only because the purpose matched, so S is
        // GenericSecret.
        return (Promise<S, NoSuchSecretException>) refresh(currentRefreshPromise.get());
    }

    /**
     * Returns the in-flight promise if a request is running. Otherwise it atomically claims the
     * slot and starts a request. Callers arriving during a request all receive the same promise.
     */
    private Promise<GenericSecret, NoSuchSecretException> refresh(Promise<GenericSecret, NoSuchSecretException> current) {
        final PromiseImpl<GenericSecret, NoSuchSecretException> newPromise = PromiseImpl.create();

        // A pending request is reused as is, so callers during a slow request never queue a second
        // one.
        if (!current.isDone()) {
            logger.debug("Existing refresh request not finished, using existing promise for purpose {}", purpose);
            return current;
        }

        // Two threads can both see a finished promise; only the one whose compareAndSet succeeds
        // issues the request, and the loser returns whatever promise the winner installed.
        if (!currentRefreshPromise.compareAndSet(current, newPromise)) {
            logger.debug("Lost race for lock, using existing promise for purpose {}", purpose);
            return currentRefreshPromise.get();
        }

        // The handler is read once so that the fallback test below checks the same handler that
        // made the failed request, even if a concurrent response changes grantType.
        final GrantTypeHandler handler = this.grantType;
        logger.debug("Acquired lock, fetching new access token for purpose {}, grant type: {}", purpose, handler);

        return getAccessToken(handler)
            .thenCatchAsync(e -> {
                // A failed refresh token request is retried once with the initial grant, and
                // grantType is reset so later requests start from it too. A failure of any other
                // handler is passed through unchanged.
                if (handler instanceof RefreshTokenGrantTypeHandler) {
                    logger.trace("Refresh token for purpose {} is no longer valid - falling back to initial grant handler", purpose);
                    grantType = initialGrantType;
                    return getAccessToken(initialGrantType);
                }
                return Promises.newExceptionPromise(e);
            })
            .thenOnCompletion(newPromise);
    }

    private Promise<GenericSecret, NoSuchSecretException> getAccessToken(GrantTypeHandler handler) {
        // A fresh request is built per call because the grant handler and client filters may add
        // authentication headers or body content to it.
        final Request request = new Request().setMethod("POST").setUri(tokenEndpoint);
        // Each token request starts from an empty form; the handler fills in grant_type,
        // client_id, scope and grant-specific fields before the form becomes the request body.
        return handler.handle(request, new Form())
            .thenOnResult(form -> form.toRequestEntity(request))
            .thenAsync(form -> httpClient.send(request).thenCatch(NeverThrowsException.neverThrown()))
            .thenAsync(CloseSilentlyAsyncFunction.closeSilently(
                    (Response response) -> processResponse(response, handler.getClientId())));
    }

    /**
     * Converts the token endpoint reply into a secret. Any entity read failure or non-2xx status
     * becomes NoSuchSecretException for the configured purpose.
     */
    private Promise<GenericSecret, NoSuchSecretException> processResponse(Response response, String clientId) {
        return response.getEntity().getJsonAsync()
            .then(JsonValue::json)
            .thenCatch(e -> {
                logger.error("IO exception while processing token endpoint response, purpose {}", purpose, e);
                throw new NoSuchSecretException(purpose);
            })
            .then(json -> {
                logger.trace("Processing token endpoint response for purpose {}: {}", purpose, response.getStatus());
                if (response.getStatus().isSuccessful()) {
                    logger.trace("Received successful response from token endpoint for purpose {}", purpose);

                    // access_token is mandatory in a successful reply; if it is absent, required()
                    // fails and the promise completes exceptionally.
                    String accessToken = json.get("access_token").required().asString();
                    // When the server omits expires_in, the token is treated as valid for 3600
                    // seconds (one hour) from the clock's current time.
                    long expiresIn = json.get("expires_in").defaultTo(3600).asLong();
                    String newRefreshToken = json.get("refresh_token").asString();
                    // A refresh token in the reply replaces the current grant, so the next request
                    // uses the refresh_token grant with the same client id. Without one, the
                    // current handler stays in place.
                    if (newRefreshToken != null) {
                        logger.trace("Received new refresh token for purpose {} - updating grant handler", purpose);
                        this.grantType = new RefreshTokenGrantTypeHandler(clientId, newRefreshToken);
                    }
                    return buildAccessTokenSecret(accessToken, expiresIn);
                } else {
                    // Error fields may be absent from the reply; asString then yields null and
                    // they are only logged.
                    String errorCode = json.get("error").asString();
                    String errorDesc = json.get("error_description").asString();
                    String errorUri = json.get("error_uri").asString();
                    logger.error("Received error response from token endpoint: {} error={}, error_description={}, error_uri={}",
                            response.getStatus(), errorCode, errorDesc, errorUri, response.getCause());
                    throw new NoSuchSecretException(purpose);
                }
            });
    }

    /**
     * The secret's stable id is derived from the token, so the same token always yields the same
     * id and a new token yields a new id. Its expiry is expiresIn seconds after the clock's now,
     * e.g. 3600 means one hour later.
     */
    private GenericSecret buildAccessTokenSecret(String accessToken, long expiresIn) throws NoSuchSecretException {
        logger.trace("Building access token secret for purpose {}, expires in {} seconds", purpose, expiresIn);
        return new SecretBuilder()
            .stableId(sha256(accessToken))
            .password(accessToken.toCharArray())
            .expiresIn(expiresIn, ChronoUnit.SECONDS, clock)
            .build(purpose);
    }

    /*
     * Take a SHA-256 hash of the access token and Base64url encode it (to URL-safe text) to use as the stable id for
     * the secret, so that the id does not expose the token value itself.
     */
    private static String sha256(String token) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            return Base64url.encode(messageDigest.digest(token.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform is required to provide SHA-256, so this branch cannot be
            // reached.
            throw new IllegalStateException(impossible);
        }
    }

    @Override
    public <S extends GenericSecret> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String name) {
        // Named lookups are never supported; only the active token is exposed.
        return Promises.newExceptionPromise(new NoSuchSecretException(purpose, name));
    }

    @Override
    public <S extends GenericSecret> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose) {
        // No set of valid secrets is kept, so the stream is always empty whatever the purpose.
        return Promises.newResultPromise(Stream.empty());
    }

    /**
     * {@inheritDoc}
     * <p>
     * The implementation of this method triggers a new access token request against the token endpoint, unless a
     * request is already in progress. The result of the request is not returned.
     */
    @Override
    public void refresh() {
        logger.trace("Refreshing access token due to explicit refresh() call");
        // The returned promise is dropped; the request still runs, and its result becomes visible
        // through the shared promise to later getActive callers while pending.
        refresh(currentRefreshPromise.get());
    }

    @Override
    public String toString() {
        return "AccessTokenSecretStore{" +
                "tokenEndpoint=" + tokenEndpoint +
                ", purpose=" + purpose +
                ", grantType=" + grantType +
                '}';
    }

    /**
     * A fluent builder used to configure an AccessTokenSecretStore instance.
     */
    public static class Builder {
        /**
         * Client authentication filters are applied in the order they were added, wrapping the
         * handler.
         */
        private List<Filter> filters = new ArrayList<>();
        private Handler handler;
        private Clock clock;
        private URI tokenEndpoint;
        private GrantTypeHandler grantTypeHandler;
        private Purpose<GenericSecret> purpose;

        /**
         * Provides the Purpose the AccessTokenSecretStore will be requested with.
         *
         * @param purpose The purpose for which the AccessTokenSecretStore will be used to generate secrets.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder forPurpose(Purpose<GenericSecret> purpose) {
            this.purpose = Objects.requireNonNull(purpose);
            return this;
        }

        /**
         * Provides a Handler implementation to the builder, used to send requests to the token endpoint. If not
         * set, a new {@link HttpClientHandler} is used.
         *
         * @param handler A Handler implementation, to be used when obtaining secrets.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withHandler(Handler handler) {
            this.handler = Objects.requireNonNull(handler);
            return this;
        }

        /**
         * Configures client authentication using basic HTTP authentication.
         * @param clientId The client name.
         * @param clientSecretRef A reference to the secret that must be used with the clientId for basic HTTP auth.
         *
         * @return The builder instance to be used with method call chaining.
         * @deprecated since 26.6.0, use {@link #withClientSecretBasicAuth(CredentialPair)} instead.
         */
        @Deprecated(since = "26.6.0", forRemoval = true)
        public Builder withClientSecretBasicAuth(String clientId, SecretReference<GenericSecret> clientSecretRef) {
            filters.add(Filters.newUrlEncodedHttpBasicAuthFilter(clientId, clientSecretRef));
            return this;
        }

        /**
         * Configures client authentication using basic HTTP authentication.
         * @param credentials The client credentials pair that must be used for basic HTTP auth.
         *
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withClientSecretBasicAuth(CredentialPair<GenericSecret> credentials) {
            filters.add(Filters.newUrlEncodedHttpBasicAuthFilter(credentials));
            return this;
        }

        /**
         * Configures client authentication using a client secret in POST body.
         * @param clientId The client name.
         * @param clientSecretRef A reference to the secret that must be used with the clientId in POST body.
         *
         * @return The builder instance to be used with method call chaining.
         * @deprecated since 26.6.0, use {@link #withClientSecretPostAuth(CredentialPair)} instead.
         */
        @Deprecated(since = "26.6.0", forRemoval = true)
        public Builder withClientSecretPostAuth(String clientId, SecretReference<GenericSecret> clientSecretRef) {
            filters.add(new ClientSecretPostAuthenticationFilter(Objects.requireNonNull(clientId),
                    Objects.requireNonNull(clientSecretRef)));
            return this;
        }

        /**
         * Configures client authentication using a client secret in POST body.
         * @param credentials The client credentials pair that must be used in POST body.
         *
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withClientSecretPostAuth(CredentialPair<GenericSecret> credentials) {
            filters.add(new ClientSecretPostAuthenticationFilter(credentials));
            return this;
        }

        /**
         * Provides an initial grant type handler to use in this AccessTokenSecretStore to generate tokens.
         *
         * @param grantType The grant type handler that will be used in initial token requests.
         *
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withInitialGrantTypeHandler(GrantTypeHandler grantType) {
            // The same rule is enforced by the store constructor; checking here makes the builder
            // fail at the call that set it.
            if (grantType instanceof RefreshTokenGrantTypeHandler) {
                throw new IllegalArgumentException("Refresh token grant cannot be the initial grant type.");
            }
            this.grantTypeHandler = Objects.requireNonNull(grantType);
            return this;
        }

        /**
         * Sets the {@link Clock} instance used to note the expiration time of secrets obtained from the STS.
         *
         * @param clock The instance to set on the builder
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withClock(Clock clock) {
            this.clock = Objects.requireNonNull(clock);
            return this;
        }

        /**
         * The token endpoint to which access token requests are sent.
         *
         * @param tokenEndpoint The URI of the token endpoint.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withTokenEndpoint(URI tokenEndpoint) {
            this.tokenEndpoint = Objects.requireNonNull(tokenEndpoint);
            return this;
        }

        /**
         * The token endpoint to which access token requests are sent.
         *
         * @param tokenEndpoint The URI of the token endpoint.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withTokenEndpoint(String tokenEndpoint) {
            return withTokenEndpoint(URI.create(tokenEndpoint));
        }

        /**
         * Build a configured AccessTokenSecretStore object.
         *
         * @return A fully configured AccessTokenSecretStore object.
         * @throws HttpApplicationException If the default HTTP client handler cannot be created.
         */
        public AccessTokenSecretStore build() throws HttpApplicationException {
            // Only created when no handler was supplied, which is why build() can throw
            // HttpApplicationException.
            if (this.handler == null) {
                this.handler = new HttpClientHandler();
            }
            // Purpose, clock, endpoint and grant handler are not validated here; the store
            // constructor rejects any that are still null with NullPointerException.
            final Client httpClient = new Client(Handlers.chainOf(handler, filters));
            return new AccessTokenSecretStore(purpose, httpClient, tokenEndpoint, clock, grantTypeHandler);
        }
    }
}
