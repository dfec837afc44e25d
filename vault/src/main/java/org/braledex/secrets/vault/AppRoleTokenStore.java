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
 * A SecretStore that creates a login token for AppRole authentication of a role. This token may then
 * be used to access other secrets.
 */
public class AppRoleTokenStore extends AbstractVaultLoginTokenStore {

    static final String LOGIN_ENDPOINT = "/v1/auth/approle/login";

    private final String roleId;

    /**
     * Constructs a new AppRoleTokenStore instance.
     *
     * @param roleId
     *         the AppRole role ID to use for AppRole login.
     * @param secretReference
     *         the AppRole secretId to use for AppRole login.
     * @param config
     *         the VaultConfig with relevant connection details.
     */
    @VisibleForTesting
    AppRoleTokenStore(String roleId, SecretReference<GenericSecret> secretReference, VaultConfig config) {
        // LOGIN_ENDPOINT is appended to the configured base path by the superclass.
        super(LOGIN_ENDPOINT, secretReference, config);
        // A blank role ID is rejected at construction instead of failing at the first login.
        this.roleId = checkNotBlank(roleId, "roleId");
    }

    /**
     * Create a new SecretReference for the given role and secret id. This secret reference can be used
     * by other secret stores in order to authenticate. Creates a chained password reference to the
     * given secret reference secretId (which in turn may be a chained reference to an environment variable,
     * file or similar).
     *
     * @param roleId the AppRole role ID
     * @param secretReference the secret reference to the secret id of an AppRole role
     * @param config the Vault config
     * @return a reference to the active Vault login token
     */
    public static SecretReference<GenericSecret> createTokenReference(String roleId,
            SecretReference<GenericSecret> secretReference, VaultConfig config) {
        // The provider holds only this store. The returned reference resolves the login token
        // through it and judges the lease expiry against the configured clock.
        SecretsProvider provider = new SecretsProvider(config.getClock());
        AppRoleTokenStore tokenStore = new AppRoleTokenStore(roleId, secretReference, config);
        provider.setActiveStore(tokenStore, VAULT_LOGIN_TOKEN);

        return SecretReference.active(provider, VAULT_LOGIN_TOKEN, config.getClock());
    }

    @Override
    JsonValue loginForm(GenericSecret secretId) {
        // Don't retain the secret characters as they live in the secretId reference
        return secretId.revealAsUtf8(secretChars -> json(object(
                field("role_id", roleId),
                field("secret_id", new String(secretChars)))));
    }
}
