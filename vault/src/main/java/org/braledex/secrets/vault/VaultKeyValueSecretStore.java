package org.braledex.secrets.vault;

import java.util.Optional;
import java.util.stream.Stream;

import org.braledex.http.protocol.Request;
import org.braledex.http.util.Uris;
import org.braledex.json.JsonPointer;
import org.braledex.json.JsonValue;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.Purpose;
import org.braledex.secrets.SecretBuilder;
import org.braledex.secrets.SecretReference;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Store for secrets of Vault's key/value engine (version 2). Each secret is a GenericSecret holding the secret's data
 * object as JSON text, with the secret's version as its stable id.
 */
public class VaultKeyValueSecretStore extends AbstractVaultSecretStore<GenericSecret> {

    /**
     * The default path to the key/value engine.
     */
    public static final String DEFAULT_PATH = "/v1/secret";

    /**
     * In a data read, the version of the returned secret sits under metadata/version.
     */
    private static final JsonPointer VERSION_POINTER = JsonPointer.ptr("metadata/version");
    /**
     * In a metadata read, data/versions is an object keyed by version number.
     */
    private static final JsonPointer VERSIONS_POINTER = JsonPointer.ptr("data/versions");

    /**
     * Constructor.
     * @param tokenReference the reference to the token used to authenticate to the Vault server.
     * @param config the {@link VaultConfig} for connecting to Vault
     */
    public VaultKeyValueSecretStore(SecretReference<GenericSecret> tokenReference, VaultConfig config) {
        super(GenericSecret.class, tokenReference, config, DEFAULT_PATH);
    }

    @Override
    Request buildActiveSecretRequest(Purpose<?> purpose) throws NoSuchSecretException {
        // The Vault name is encoded as a single path element, and the NoSuchSecretException from
        // getVaultName propagates to the caller.
        return get("/data/" + Uris.urlEncodePathElement(getVaultName(purpose)));
    }

    @Override
    Optional<Request> buildNamedSecretRequest(Purpose<?> purpose, String name) throws NoSuchSecretException {
        // Here the name is a version number, and it is sent as the version query parameter.
        return Optional.of(get("/data/" + Uris.urlEncodePathElement(getVaultName(purpose))
                + "?version=" + Uris.urlEncodePathElement(name)));
    }

    @Override
    Optional<Request> buildGetVersionsRequest(Purpose<?> purpose) {
        try {
            return Optional.of(get("/metadata/" + Uris.urlEncodePathElement(getVaultName(purpose))));
        } catch (NoSuchSecretException e) {
            return Optional.empty();
        }
    }

    @Override
    Stream<String> readVersions(JsonValue json) {
        // The version numbers are the object's keys; for example, {"1":…,"2":…} gives "1" and "2".
        return json.get(VERSIONS_POINTER).keys().stream();
    }

    @Override
    Promise<SecretBuilder, NoSuchSecretException> buildSecret(Purpose<? extends GenericSecret> purpose,
            SecretBuilder builder, JsonValue json) {
        // The version of an active secret stands in the inner metadata.
        final JsonValue version = json.get(VERSION_POINTER);
        // A stable id already on the builder is kept. The metadata version fills it only when it
        // is absent and present in the response.
        if (builder.getStableId() == null && version.isNotNull()) {
            builder.stableId(version.getObject().toString());
        }
        // The whole data object becomes the password as JSON text; for example, {"user":"a"} gives
        // those eleven characters. required() fails if there is no data.
        return Promises.newResultPromise(builder.password(json.get("data").required().toString().toCharArray()));
    }

    private Request get(String relativePath) {
        // The relative path is resolved against the store's engine path.
        return new Request().setMethod("GET").setUri(resolvePath(relativePath));
    }
}
