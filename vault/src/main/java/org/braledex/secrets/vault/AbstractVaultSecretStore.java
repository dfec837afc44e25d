package org.braledex.secrets.vault;

import static java.util.Objects.requireNonNull;
import static org.braledex.json.JsonPointer.ptr;
import static org.braledex.util.promise.Promises.newExceptionPromise;
import static org.braledex.util.promise.Promises.when;

import java.io.IOException;
import java.net.URI;
import java.time.Clock;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.braledex.http.protocol.Request;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.Secret;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretStore;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for implementors of SecretStore against Hashicorp Vault.
 * @param <T> The type of secret this store contains.
 */
abstract class AbstractVaultSecretStore<T extends Secret> implements SecretStore<T> {

    private static final Logger logger = LoggerFactory.getLogger(VaultKeyValueSecretStore.class);

    private static final JsonPointer DATA_POINTER = ptr("data");
    private static final JsonPointer LEASE_DURATION = ptr("lease_duration");

    private static final JsonPointer VERSION_POINTER = ptr("metadata/version");

    private final Clock clock;
    private final VaultClient vaultClient;
    private final Class<T> secretType;
    private final URI engineBaseUri;
    private final Function<Purpose<?>, String> purposeMapping;

    /**
     * Constructs a new AbstractVaultSecretStore instance.
     */
    AbstractVaultSecretStore(Class<T> secretType, SecretReference<GenericSecret> tokenReference,
            VaultConfig config, String defaultPath) {
        URI vaultBaseUri = config.getBaseUri();
        // A configured path takes precedence over the subclass default.
        String path = config.getPath().orElse(defaultPath);
        engineBaseUri = vaultBaseUri.resolve(vaultBaseUri.getPath() + path);
        vaultClient = new VaultClient(engineBaseUri, config, tokenReference);
        clock = config.getClock();
        purposeMapping = config.getPurposeMapping();
        this.secretType = requireNonNull(secretType);
    }

    /**
     * Resolve a relative path to produce a full URI for a vault engine endpoint.
     *
     * @param relativePath the path relative to the engine base
     * @return A full URI for the endpoint for the given relative path
     */
    URI resolvePath(String relativePath) {
        // For example, engine ".../v1/secret" with "/data/app" gives ".../v1/secret/data/app".
        return engineBaseUri.resolve(engineBaseUri.getPath() + relativePath);
    }

    /**
     * Gets the VaultClient for HTTP calls to Vault.
     *
     * @return the VaultClient
     */
    VaultClient getVaultClient() {
        return vaultClient;
    }

    @Override
    public Class<T> getStoredType() {
        return secretType;
    }

    @Override
    public <S extends T> Promise<S, NoSuchSecretException> getActive(Purpose<S> purpose) {
        // A missing purpose mapping is thrown synchronously by the request builder. It is
        // converted here so callers only ever see a failed promise.
        try {
            return getSecret(purpose, null, buildActiveSecretRequest(purpose));
        } catch (NoSuchSecretException e) {
            return newExceptionPromise(e);
        }
    }

    @Override
    public <S extends T> Promise<S, NoSuchSecretException> getNamed(Purpose<S> purpose, String name) {
        try {
            // An empty request means this engine cannot address secrets by name, so the lookup
            // fails with the requested name.
            return buildNamedSecretRequest(purpose, name)
                    .map(getSecretRequest -> getSecret(purpose, name, getSecretRequest))
                    .orElseGet(() -> newExceptionPromise(new NoSuchSecretException(purpose, name)));
        } catch (NoSuchSecretException e) {
            return newExceptionPromise(e);
        }
    }

    private <S extends T> Promise<S, NoSuchSecretException> getSecret(Purpose<S> purpose, String name,
            Request getSecretRequest) {
        // I/O failures are logged and mapped to NoSuchSecretException. The secret is built for the
        // requested purpose only after the subclass has filled the builder.
        return vaultClient.send(getSecretRequest)
                .thenAsync(
                        json -> createSecretBuilder(purpose, name, json),
                        (IOException ex) -> logAndThrow(ex, purpose, name)
                )
                .then(builder -> builder.build(purpose));

    }

    private Promise<SecretBuilder, NoSuchSecretException> createSecretBuilder(Purpose<? extends T> purpose, String name,
            JsonValue json) {
        logger.trace("Building secret for purpose {}, name {}", purpose, name);
        SecretBuilder builder = new SecretBuilder().clock(clock);
        // A named lookup uses the caller's name as the stable ID. An active lookup uses
        // metadata/version when present, for example version 3 gives "3", and otherwise sets none
        // here.
        if (name != null) {
            builder.stableId(name);
        } else {
            JsonValue version = json.get(VERSION_POINTER);
            if (version != null && version.isNotNull()) {
                builder.stableId(version.getObject().toString());
            }
        }
        // The lease is in seconds and measured from the store clock. For example, 2764800 expires
        // 32 days after retrieval. A lease of zero, or none, is a secret without a lease: it gets no
        // expiry.
        if (json.get(LEASE_DURATION).defaultTo(0L).asLong() > 0) {
            long expiry = json.get(LEASE_DURATION).asLong();
            builder.expiresIn(expiry, ChronoUnit.SECONDS, clock);
        }
        // Subclasses receive only the inner "data" object, not the whole response.
        return buildSecret(purpose, builder, json.get(DATA_POINTER));
    }

    @Override
    public <S extends T> Promise<Stream<S>, NeverThrowsException> getValid(Purpose<S> purpose) {
        // Every failure ends as an empty stream, because this method may not fail. That includes
        // engines without a versions request, a failed versions call, and the failure of any
        // single version lookup collected by when().
        return buildGetVersionsRequest(purpose)
                .map(vaultClient::send)
                .orElseGet(() -> newExceptionPromise(new IOException("getValid not supported")))
                .then( (JsonValue json) -> loadVersions(purpose, json),
                       (IOException ex) -> logAndThrow(ex, purpose, null))
                .thenAsync(list -> when(list))
                .then(List::stream, e -> logAndReturnEmptyStream(e));
    }

    /**
     * Logged at trace level because having no valid secrets is an expected outcome.
     */
    private static <T> Stream<T> logAndReturnEmptyStream(NoSuchSecretException e) {
        logger.trace("No valid secrets for purpose: {}", e.getPurpose(), e);
        return Stream.empty();
    }

    <S extends T> List<Promise<S, NoSuchSecretException>> loadVersions(Purpose<S> purpose, JsonValue json) {
        // Each version ID triggers its own named lookup, so N versions cost N further requests.
        return readVersions(json)
                .map(version -> getNamed(purpose, version))
                .collect(Collectors.toList());
    }

    @Override
    public void refresh() {
        // There is nothing to do in this refresh implementation.
    }

    /**
     * Looks up the secret ID within Vault that is mapped, by config, to the given purpose.
     * @param purpose the purpose to look up
     * @return the secret Id in Vault formed via the purpose mapping
     * @throws NoSuchSecretException if there isn't a mapped secretId purpose
     */
    String getVaultName(Purpose<?> purpose) throws NoSuchSecretException {
        // A null mapping means the purpose is not configured for this store.
        String vaultName = purposeMapping.apply(purpose);
        if (vaultName == null) {
            logger.debug("No purpose mapping configured for purpose: {}", purpose);
            throw new NoSuchSecretException(purpose);
        }
        return vaultName;
    }

    /**
     * Construct the request to retrieve the current active secret for the given purpose.
     * @param purpose the purpose
     * @return the request
     * @throws NoSuchSecretException if the vault secret could not be mapped from the given purpose
     */
    abstract Request buildActiveSecretRequest(Purpose<?> purpose) throws NoSuchSecretException;

    /**
     * Construct the request to retrieve the named secret for the given purpose.
     * @param purpose the purpose
     * @param name the stable ID of the named secret
     * @return the optional request
     * @throws NoSuchSecretException if the vault secret could not be mapped from the given purpose
     */
    abstract Optional<Request> buildNamedSecretRequest(Purpose<?> purpose, String name) throws NoSuchSecretException;

    /**
     * Construct the request to retrieve all versions of the secret associated with the given purpose. If versions
     * are not supported, allow for an optional request (the default for non-versioned store).
     * @param purpose the purpose
     * @return the optional request
     */
    abstract Optional<Request> buildGetVersionsRequest(Purpose<?> purpose);

    /**
     * Extract the list of versions for the relevant secret from the Response to the versions request. Implementors
     * must override this method if the secret store supports versioning. Otherwise, the method should throw an
     * UnsupportedOperationException.
     * @param json the response json containing the versions info
     * @return a list of version ids found in the input json
     */
    abstract Stream<String> readVersions(JsonValue json);

    /**
     * Build an instance of the relevant secret type from the given SecretBuilder and JSON content
     * received from the successful get request to Vault.
     * @param purpose the purpose of the secret to be built
     * @param builder the secret builder populated with common key metadata
     * @param json the inner "data" JSON from the usual Vault response
     * @return a Promise of the built secret
     */
    abstract Promise<SecretBuilder, NoSuchSecretException> buildSecret(Purpose<? extends T> purpose,
            SecretBuilder builder, JsonValue json);

    /**
     * The generic return type lets this serve as a value-returning handler in promise chains. The
     * name is kept in the exception only when one was given.
     */
    private static <S> S logAndThrow(Exception e, Purpose<?> purpose, String id) throws NoSuchSecretException {
        logger.error("An error occurred while retrieving secret for purpose {}, id={}", purpose, id, e);
        if (id != null) {
            throw new NoSuchSecretException(purpose, id);
        } else {
            throw new NoSuchSecretException(purpose);
        }
    }
}
