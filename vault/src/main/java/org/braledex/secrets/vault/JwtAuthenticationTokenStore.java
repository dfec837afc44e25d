package org.braledex.secrets.vault;

import static org.braledex.json.JsonValue.field;
import static org.braledex.json.JsonValue.json;
import static org.braledex.json.JsonValue.object;
import static org.braledex.secrets.vault.VaultConfig.VAULT_LOGIN_TOKEN;
import static org.braledex.util.Reject.checkNotBlank;

import org.braledex.json.JsonValue;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.SecretsProvider;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * A {@code SecretStore} that creates a login token for a JWT authentication.
 * This token may then be used to access secrets.
 */
public final class JwtAuthenticationTokenStore extends AbstractVaultLoginTokenStore {

    static final String LOGIN_ENDPOINT = "/v1/auth/jwt/login";

    private final String role;

    /**
     * Constructs a new {@code JwtAuthenticationTokenStore} instance.
     *
     * @param role the role to use for JWT login.
     * @param credentials the set of credentials to use for JWT login.
     * @param config the {@link VaultConfig} with relevant connection details.
     */
    @VisibleForTesting
    JwtAuthenticationTokenStore(String role, SecretReference<GenericSecret> credentials, VaultConfig config) {
        // LOGIN_ENDPOINT is appended to the configured base path by the superclass.
        super(LOGIN_ENDPOINT, credentials, config);
        // A blank role is rejected at construction instead of failing at the first login.
        this.role = checkNotBlank(role, "role");
    }

    /**
     * Create a new SecretReference for the given role and secret jwt. This secret reference can be used
     * by other secret stores in order to authenticate. Creates a chained password reference to the
     * given secret reference secretId (which in turn may be a chained reference to an environment variable,
     * file or similar).
     *
     * @param role the Jwt Role
     * @param secretReference the secret reference to the secret jwt of an JWT role
     * @param config the Vault config
     * @return a reference to the active Vault login token
     */
    public static SecretReference<GenericSecret> createTokenReference(String role,
            SecretReference<GenericSecret> secretReference, VaultConfig config) {
        // The provider holds only this store. The returned reference resolves the login token
        // through it and judges the lease expiry against the configured clock.
        SecretsProvider provider = new SecretsProvider(config.getClock());
        JwtAuthenticationTokenStore tokenStore = new JwtAuthenticationTokenStore(role, secretReference, config);
        provider.setActiveStore(tokenStore, VAULT_LOGIN_TOKEN);

        return SecretReference.active(provider, VAULT_LOGIN_TOKEN, config.getClock());
    }

    @Override
    JsonValue loginForm(GenericSecret credentials) {
        // Don't retain the JWT characters as they live in the credentials reference
        return credentials.revealAsUtf8(jwt -> json(object(
                field("role", role),
                field("jwt", new String(jwt)))));
    }
}
