package org.braledex.secrets.oauth2;

import java.util.Collection;
import java.util.Collections;

/**
 * Handles Client Credential grant processing for a defined client_id to allow the AccessTokenSecretStore to obtain
 * access tokens from an STS.
 */
public class ClientCredentialsGrantTypeHandler extends GrantTypeHandler {

    /**
     * Creates a new ClientCredentialsGrantTypeHandler, scoped to the passed Scope(s) and configured with a specific
     * client id.
     *
     * @param clientId The OAuth2 client id to use to obtain access tokens.
     * @param scope A list of scopes to populate the scope field in a token exchange.
     */
    public ClientCredentialsGrantTypeHandler(String clientId, Collection<String> scope) {
        // Client credentials needs no extra form fields, so this class only fixes the grant type
        // string and relies entirely on the base handler.
        super("client_credentials", clientId, scope);
    }

    /**
     * Creates a new ClientCredentialsGrantTypeHandler with default scope and configured with a specific client id.
     *
     * @param clientId The OAuth2 client id to use to obtain access tokens.
     */
    public ClientCredentialsGrantTypeHandler(String clientId) {
        this(clientId, Collections.emptySet());
    }

    /**
     * Creates a new ClientCredentialsGrantTypeHandler, scoped to the passed Scope(s), that delegates client Id to the
     * HTTP authentication system (e.g. HTTP Basic Auth).
     *
     * @param scope A list of scopes to populate the scope field in a token exchange.
     */
    public ClientCredentialsGrantTypeHandler(Collection<String> scope) {
        // A null client id means no client_id field is sent, leaving client identification to an
        // authentication filter such as HTTP Basic.
        this(null, scope);
    }

    /**
     * Creates a new ClientCredentialsGrantTypeHandler with default scope that delegates client Id to the HTTP
     * authentication system (e.g. HTTP Basic Auth).
     */
    public ClientCredentialsGrantTypeHandler() {
        this(null, Collections.emptySet());
    }



}
