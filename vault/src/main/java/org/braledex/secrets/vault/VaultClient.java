package org.braledex.secrets.vault;

import static org.braledex.json.JsonValue.json;

import java.io.IOException;
import java.net.URI;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.json.JsonValue;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.services.context.RootContext;
import org.braledex.util.Closeables;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Sends requests to one Vault secrets engine with the login token of a reference.
 */
final class VaultClient {
    private static final String VALUE_PREFIX = "vault:v";

    private final URI engineBase;
    private final VaultConfig config;
    private final SecretReference<GenericSecret> token;

    VaultClient(URI engineBase, VaultConfig config, SecretReference<GenericSecret> token) {
        this.engineBase = engineBase;
        this.config = config;
        this.token = token;
    }

    /**
     * Posts a JSON body to a path under the engine.
     */
    Promise<JsonValue, IOException> post(String pathUnderEngine, JsonValue body) {
        // Paths are appended to the engine path. For example, "/encrypt/k" under ".../v1/transit"
        // gives ".../v1/transit/encrypt/k".
        final Request request = new Request().setMethod("POST")
                .setUri(engineBase.resolve(engineBase.getPath() + pathUnderEngine));
        request.setEntity(body);
        return send(request);
    }

    /**
     * Sends the request with X-Vault-Token, and X-Vault-Namespace when one is configured. A missing token, a failed
     * status or an unreadable reply fails with IOException.
     */
    Promise<JsonValue, IOException> send(Request request) {
        // The namespace header is added only when a namespace is configured.
        config.getNamespace().ifPresent(ns -> request.getHeaders().add("X-Vault-Namespace", ns));
        return token.getAsync()
                .thenCatch(e -> {
                    // A token lookup failure becomes an IOException, so callers handle one failure
                    // type for every step.
                    throw new IOException("No Vault login token", e);
                })
                .thenAsync(secret -> {
                    // The token is revealed only inside this callback. The header holds a String
                    // copy of it.
                    secret.revealAsUtf8(chars -> request.getHeaders().add("X-Vault-Token", new String(chars)));
                    // The HTTP client's promise never fails, so neverThrown only adapts its
                    // exception type to IOException.
                    return config.getHttpClient().handle(new RootContext(), request)
                            .thenCatch(NeverThrowsException.<Response, IOException>neverThrown());
                })
                .thenAsync(response -> response.getEntity().getJsonAsync()
                        .thenAlways(Closeables.closeSilentlyAsync(response))
                        .then(body -> {
                            // The body is parsed before the status check, so an error reply can
                            // put Vault's "errors" field into the message.
                            final JsonValue reply = json(body);
                            if (!response.getStatus().isSuccessful()) {
                                throw new IOException("Vault replied " + response.getStatus() + ": "
                                        + reply.get("errors").getObject(), response.getCause());
                            }
                            return reply;
                        }));
    }

    /**
     * Decodes a value that Vault returns as {@code vault:v<version>:<base64>}, or as plain Base64.
     */
    static byte[] decodeValue(String value) throws IOException {
        // Without the prefix, decoding starts at 0. With it, decoding starts after the colon that
        // ends the version. For example, "vault:v2:QUJD" gives start 9 and decodes "QUJD".
        final int start = value == null || !value.startsWith(VALUE_PREFIX) ? 0
                : value.indexOf(':', VALUE_PREFIX.length()) + 1;
        try {
            // A start of 0 with the prefix present means no colon follows the version.
            if (value == null || start == 0 && value.startsWith(VALUE_PREFIX)) {
                throw new IllegalArgumentException("no value, or no version");
            }
            return Base64.decode(value.substring(start));
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid value returned by Vault", e);
        }
    }

    /**
     * Encodes bytes as Vault expects a value of a key version: {@code vault:v<version>:<base64>}.
     */
    static String encodeValue(int version, byte[] bytes) {
        // For example, version 2 with bytes "ABC" gives "vault:v2:QUJD".
        return VALUE_PREFIX + version + ":" + Base64.encode(bytes);
    }
}
