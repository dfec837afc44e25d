package org.braledex.secrets.oauth2;

import java.util.Objects;

import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.util.promise.Promise;

/**
 * Handles Authorization code grant processing for a defined client_id to allow the AccessTokenSecretStore to obtain
 * access tokens from an STS.
 */
public class AuthorizationCodeGrantTypeHandler extends GrantTypeHandler {
    private final String authorizationCode;
    private final String pkceVerifier;
    private final String redirectUri;

    /**
     * Creates a new AuthorizationCodeGrantTypeHandler, configured with a specific client id and authorization code.
     *
     * @param clientId The OAuth2 client id to use to obtain access tokens.
     * @param authorizationCode The authorization code used in exchange for an access token in the code grant type.
     * @param redirectUri Redirect URI to include in the token exchange requests (can be {@code null}).
     * @param pkceVerifier Proof Key for Code Exchange (PKCE) code verifier value (can be {@code null}).
     */
    public AuthorizationCodeGrantTypeHandler(String clientId, String authorizationCode, String redirectUri, String pkceVerifier) {
        // Adds the code grant fields after the base fields. The authorization code is mandatory,
        // while redirect URI and PKCE verifier are optional.
        super("authorization_code", clientId);
        this.authorizationCode = Objects.requireNonNull(authorizationCode, "Authorization code is null");
        this.redirectUri = redirectUri;
        this.pkceVerifier = pkceVerifier;
    }

    /**
     * Creates a new AuthorizationCodeGrantTypeHandler, configured with a specific client id and authorization code.
     *
     * @param clientId The OAuth2 client id to use to obtain access tokens.
     * @param authorizationCode The authorization code used in exchange for an access token in the code grant type.
     */
    public AuthorizationCodeGrantTypeHandler(String clientId, String authorizationCode) {
        this(clientId, authorizationCode, null, null);
    }

    @Override
    protected Promise<Form, NoSuchSecretException> handle(Request tokenEndpointRequest, Form form) {
        // The base handler sets grant_type, client_id and scope first; the code and optional
        // fields are then put into the same form.
        return super.handle(tokenEndpointRequest, form)
                .then(newForm -> {
                    newForm.putSingle("code", authorizationCode);
                    // redirect_uri and code_verifier are only sent when configured. A null value
                    // leaves the field out of the form rather than sending it empty.
                    if (redirectUri != null) {
                        newForm.putSingle("redirect_uri", redirectUri);
                    }
                    if (pkceVerifier != null) {
                        newForm.putSingle("code_verifier", pkceVerifier);
                    }
                    return newForm;
                });
    }
}
