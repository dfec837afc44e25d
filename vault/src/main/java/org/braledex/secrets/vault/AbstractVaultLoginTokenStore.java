/*
 * Obtains a Vault login token by posting credentials to a login endpoint and turning the JSON
 * reply into a GenericSecret with an expiry. getActive fetches the credentials asynchronously,
 * login sends them as a POST whose body comes from the subclass's loginForm, processResponse reads
 * and closes the reply body, and processJsonResponse maps the JSON to a secret. Each failure along
 * this chain surfaces as a NoSuchSecretException for the login-token purpose. Named and
 * valid-secret lookups are not served.
 */
package org.braledex.secrets.vault;

import static java.util.Objects.requireNonNull;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.newResultPromise;

import java.net.URI;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.json.JsonValueException;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretStore;
import org.braledex.services.context.RootContext;
import org.braledex.util.Closeables;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class for SecretStores that create a login token, so that it may be used to access secrets.
 */
abstract class AbstractVaultLoginTokenStore implements SecretStore<GenericSecret> {
    private static final Logger logger = LoggerFactory.getLogger(AbstractVaultLoginTokenStore.class);

    /**
     * Pointers into the "auth" object of a successful login reply.
     */
    private static final JsonPointer LEASE_DURATION = ptr("auth/lease_duration");
    private static final JsonPointer CLIENT_TOKEN = ptr("auth/client_token");
    private static final JsonPointer TOKEN_ACCESSOR = ptr("auth/accessor");

    private final Handler httpClient;
    private final URI loginUri;
    private final VaultConfig config;
    private final SecretReference<GenericSecret> credentials;

    /**
     * Constructs a new AbstractVaultLoginTokenStore instance.
     *
     * @param loginEndpoint
     *         Vault's login endpoint for the authentication engine.
     * @param credentials
     *         the credentials to use when calling login.
     * @param config
     *         the VaultConfig with relevant connection details.
     */
    AbstractVaultLoginTokenStore(String loginEndpoint, SecretReference<GenericSecret> credentials,
            VaultConfig config) {
        httpClient = config.getHttpClient();
        this.config = config;
        this.credentials = requireNonNull(credentials);
        URI baseUri = config.getBaseUri();
        // Appends the endpoint to the base path rather than resolving it directly, because
        // resolving an absolute path would replace the base path; for example, base path "/vault"
        // and endpoint "/v1/auth/jwt/login" give "/vault/v1/auth/jwt/login".
        loginUri = baseUri.resolve(baseUri.getPath() + loginEndpoint);
    }

    @Override
    public Class<GenericSecret> getStoredType() {
        return GenericSecret.class;
    }

    @Override
    public <S extends GenericSecret> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose) {
        // Compares by identity, so only the VAULT_LOGIN_TOKEN instance itself is served; any other
        // purpose fails at once without fetching credentials.
        if (purpose != VaultConfig.VAULT_LOGIN_TOKEN) {
            return newExceptionPromise(new NoSuchSecretException(purpose));
        }
        // Login starts only after the credentials resolve; a credential failure passes through as
        // its own NoSuchSecretException.
        return credentials.getAsync()
                          .thenAsync(secret -> login(secret));
    }

    private <S extends GenericSecret> Promise<S, NoSuchSecretException> login(GenericSecret credentials) {
        JsonValue payload = loginForm(credentials);
        logger.trace("Attempting to login to Vault at {}", loginUri);
        Request request = new Request();
        request.setMethod("POST");
        request.setEntity(payload);
        request.setUri(loginUri);
        // The namespace header is sent only when the config holds a namespace.
        config.getNamespace().ifPresent(ns -> request.getHeaders().add("X-Vault-Namespace", ns));
        return httpClient.handle(new RootContext(), request)
                         .thenAsync(response -> processResponse(response),
                                 ex -> {
                                     // Transport failures are logged here and replaced by a
                                     // NoSuchSecretException that does not carry the original
                                     // exception.
                                     logger.error("Uncaught error while attempting to login to Vault", ex);
                                     throw new NoSuchSecretException(VaultConfig.VAULT_LOGIN_TOKEN);
                                 });
    }

    private <S extends GenericSecret> Promise<S, NoSuchSecretException> processResponse(Response response) {
        return response.getEntity()
                       .getJsonAsync()
                       .thenAlways(Closeables.closeSilentlyAsync(response))
                       .then(JsonValue::new, (Exception e) -> logAndThrow(e))
                       .then( (JsonValue json) -> processJsonResponse(response, json));
    }

    private <S extends GenericSecret> S processJsonResponse(Response response, JsonValue json)
            throws NoSuchSecretException {
        // On a non-success status the "errors" list is read from the body only for logging; the
        // call then fails.
        if (!response.getStatus().isSuccessful()) {
            List<String> errors = json.get("errors").asList(String.class);
            logger.error("Error response when authenticating to Vault: {} (errors={})",
                    response.getStatus(), errors, response.getCause());
            throw new NoSuchSecretException(VaultConfig.VAULT_LOGIN_TOKEN);
        }
        try {
            // A reply without lease_duration is given one hour (3600 seconds); a lease of 1800
            // expires 30 minutes after the config clock's current time.
            long leaseDuration = json.get(LEASE_DURATION).defaultTo(TimeUnit.HOURS.toSeconds(1)).asLong();
            // required() throws JsonValueException when the token or accessor is absent, which the
            // catch below turns into a NoSuchSecretException.
            String token = json.get(CLIENT_TOKEN).required().asString();
            String stableId = json.get(TOKEN_ACCESSOR).required().asString();

            // The unchecked cast holds because only the login-token purpose reaches this point;
            // the accessor becomes the stable ID.
            return (S) new SecretBuilder().password(token.toCharArray())
                                          .stableId(stableId)
                                          .expiresIn(leaseDuration, ChronoUnit.SECONDS, config.getClock())
                                          .build(VaultConfig.VAULT_LOGIN_TOKEN);
        } catch (JsonValueException e) {
            logger.error("Required values are missing from the Vault login response", e);
            throw new NoSuchSecretException(VaultConfig.VAULT_LOGIN_TOKEN);
        }

    }

    /**
     * The generic return type lets this serve as the failure function in a then call even though
     * it always throws.
     */
    private static <T> T logAndThrow(Exception e) throws NoSuchSecretException {
        logger.error("Unable to retrieve Vault login token", e);
        throw new NoSuchSecretException(VaultConfig.VAULT_LOGIN_TOKEN);
    }

    @Override
    public <S extends GenericSecret> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose,
            String name) {
        // Named lookups always fail; a login token is only ever available as the active secret.
        return newExceptionPromise(new NoSuchSecretException(purpose, name));
    }

    @Override
    public <S extends GenericSecret> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose) {
        // Always completes with an empty stream, so callers can't list tokens.
        return newResultPromise(Stream.empty());
    }

    @Override
    public void refresh() {
        // Only the credentials reference is refreshed; this class keeps no token, so each
        // getActive performs a new login.
        credentials.refresh();
    }

    /**
     * Input to the login body. The secret is used for authentication (i.e. secret, certificate, etc.).
     *
     * @param secret the secret used for authentication
     * @return the JSON for the login body
     */
    abstract JsonValue loginForm(GenericSecret secret);
}
