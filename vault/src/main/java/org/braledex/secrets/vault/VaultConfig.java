package org.braledex.secrets.vault;

import java.net.URI;
import java.time.Clock;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import org.braledex.http.Handler;
import org.braledex.http.handler.HttpClientHandler;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.Purpose;

/**
 * Connection details shared by the Vault secret stores: the server, its namespace, the engine path, the clock and
 * the mapping of purposes to Vault names. Created with {@link #builder()}.
 */
public final class VaultConfig {
    /**
     * The purpose of the Vault login token that the login stores obtain.
     */
    public static final Purpose<GenericSecret> VAULT_LOGIN_TOKEN =
            Purpose.purpose("vaultLoginToken", GenericSecret.class);

    private final Handler httpClient;
    private final URI baseUri;
    private final String namespace;
    private final String path;
    private final Clock clock;
    private final Function<Purpose<?>, String> purposeMapping;

    private VaultConfig(Builder builder) {
        // With no handler set, each built config gets its own new HttpClientHandler.
        this.httpClient = builder.handler == null ? new HttpClientHandler() : builder.handler;
        // The base URI is the only required setting, so build() throws NullPointerException if
        // withBaseUri was never called.
        this.baseUri = Objects.requireNonNull(builder.baseUri, "Vault base URI is null");
        // Stays null when withNamespace was never called; getNamespace then returns an empty
        // Optional.
        this.namespace = builder.namespace;
        // Stays null when withPath was never called, so getPath returns an empty Optional and each
        // store falls back to its own default.
        this.path = builder.path;
        // With no clock set, the system UTC clock is used.
        this.clock = builder.clock == null ? Clock.systemUTC() : builder.clock;
        // Never null: the builder starts with a mapping that returns null for every purpose, and
        // withPurposeMapping rejects null.
        this.purposeMapping = builder.purposeMapping;
    }

    /**
     * Obtains a new, empty builder.
     *
     * @return The builder instance to be used with method call chaining.
     */
    public static Builder builder() {
        return new Builder();
    }

    Handler getHttpClient() {
        return httpClient;
    }

    URI getBaseUri() {
        return baseUri;
    }

    Optional<String> getNamespace() {
        return Optional.ofNullable(namespace);
    }

    Optional<String> getPath() {
        return Optional.ofNullable(path);
    }

    Clock getClock() {
        return clock;
    }

    Function<Purpose<?>, String> getPurposeMapping() {
        return purposeMapping;
    }

    /**
     * A fluent builder used to configure a VaultConfig.
     */
    public static class Builder {
        private Handler handler;
        private URI baseUri;
        private String namespace;
        private String path;
        private Clock clock;
        /**
         * By default every purpose maps to null, so nothing is mapped until withPurposeMapping is
         * called.
         */
        private Function<Purpose<?>, String> purposeMapping = purpose -> null;

        /**
         * The Vault server's address, such as {@code http://127.0.0.1:8200}.
         *
         * @param baseUri The base URI of the Vault server.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withBaseUri(URI baseUri) {
            // The setters reject null, so a setting can only be left unset by never calling its
            // setter.
            this.baseUri = Objects.requireNonNull(baseUri);
            return this;
        }

        /**
         * The Vault server's address, such as {@code http://127.0.0.1:8200}.
         *
         * @param baseUri The base URI of the Vault server.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withBaseUri(String baseUri) {
            // URI.create throws IllegalArgumentException for a malformed address and
            // NullPointerException for null.
            return withBaseUri(URI.create(baseUri));
        }

        /**
         * The Vault namespace, sent as X-Vault-Namespace. If not set, no namespace is sent.
         *
         * @param namespace The namespace.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withNamespace(String namespace) {
            this.namespace = Objects.requireNonNull(namespace);
            return this;
        }

        /**
         * The path of the secrets engine, such as {@code /v1/transit}. If not set, each store uses its default.
         *
         * @param path The engine path.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withPath(String path) {
            this.path = Objects.requireNonNull(path);
            return this;
        }

        /**
         * The clock by which secrets expire. If not set, the system UTC clock is used.
         *
         * @param clock The clock.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withClock(Clock clock) {
            this.clock = Objects.requireNonNull(clock);
            return this;
        }

        /**
         * The Handler that sends requests to Vault. If not set, a new {@link HttpClientHandler} is used.
         *
         * @param handler The handler.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withHandler(Handler handler) {
            this.handler = Objects.requireNonNull(handler);
            return this;
        }

        /**
         * Maps purposes to the names of their secrets or keys in Vault; null means not mapped.
         *
         * @param purposeMapping The mapping.
         * @return The builder instance to be used with method call chaining.
         */
        public Builder withPurposeMapping(Function<Purpose<?>, String> purposeMapping) {
            this.purposeMapping = Objects.requireNonNull(purposeMapping);
            return this;
        }

        /**
         * Build a configured VaultConfig.
         *
         * @return The VaultConfig.
         */
        public VaultConfig build() {
            return new VaultConfig(this);
        }
    }
}
