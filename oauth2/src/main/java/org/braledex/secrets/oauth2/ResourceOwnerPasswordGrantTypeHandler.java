package org.braledex.secrets.oauth2;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.secrets.credentials.PrincipalAndSecret;
import org.braledex.util.promise.Promise;

/**
 * Handles resource owner password grant processing for a defined client_id to allow the AccessTokenSecretStore to
 * obtain access tokens from an STS.
 */
public class ResourceOwnerPasswordGrantTypeHandler extends GrantTypeHandler {

    /**
     * Username and password are fetched from this pair on each request, so changes to the
     * credentials apply without rebuilding the handler.
     */
    private final CredentialPair<GenericSecret> ownerCredentials;

    /**
     * Creates a new ResourceOwnerPasswordGrantTypeHandler object to get access tokens from an STS.
     *
     * @param clientId The OAuth2 client id to use to obtain access tokens.
     * @param ownerCredentials A CredentialPair which will be used to fill out the username and password
     *      for the URLEncoded form of the access token request. The credentials are obtained again on each
     *      {@link #handle(Request, Form)} call and the form updated with the username and password.
     * @param scope A list of scopes to populate the scope field in a token exchange.
     */
    public ResourceOwnerPasswordGrantTypeHandler(String clientId, CredentialPair<GenericSecret> ownerCredentials, Collection<String> scope) {
        super("password", clientId, scope);
        // Owner credentials are mandatory, since the password grant cannot be sent without a
        // username and password.
        this.ownerCredentials = Objects.requireNonNull(ownerCredentials, "ownerCredentials is null");
    }

    /**
     * Creates a new ResourceOwnerPasswordGrantTypeHandler object to get access tokens from an STS.
     *
     * @param clientId The OAuth2 client id to use to obtain access tokens.
     * @param username The user name to send in the username field of the URLEncoded form of the request.
     * @param password The SecretReference to use to generate the password to send in the password field of the
     *                 URLEncoded form of the access token request. This reference to the
     *                 secret will be checked for a new password on an {@link #handle(Request, Form)} call and
     *                 the form updated with a new password.
     * @param scope A list of scopes to populate the scope field in a token exchange.
     * @deprecated since 26.6.0
     */
    @Deprecated(since = "26.6.0", forRemoval = true)
    public ResourceOwnerPasswordGrantTypeHandler(String clientId, String username, SecretReference<GenericSecret> password,
            Collection<String> scope) {
        // Deprecated form kept for callers; it wraps the fixed username and the password reference
        // into a credential pair.
        this(clientId, CredentialPair.fixedPrincipalCredentialPair(username, password), scope);
    }

    /**
     * Creates a new ResourceOwnerPasswordGrantTypeHandler object to get access tokens from an STS. Doesn't add an
     * 'scope' field to the form but relies on the server defaulting to all supported scopes for a client when a
     * scope isn't specified.
     *
     * @param clientId The OAuth2 client id to use to obtain access tokens.
     * @param ownerCredentials A CredentialPair which will be used to fill out the username and password
     *      for the URLEncoded form of the access token request. The credentials are obtained again on each
     *      {@link #handle(Request, Form)} call and the form updated with the username and password.
     */
    public ResourceOwnerPasswordGrantTypeHandler(String clientId, CredentialPair<GenericSecret> ownerCredentials) {
        // With an empty scope no scope field is sent, so the server decides which scopes the token
        // covers.
        this(clientId, ownerCredentials, Collections.emptySet());
    }

    /**
     * Creates a new ResourceOwnerPasswordGrantTypeHandler object to get access tokens from an STS. Doesn't add an
     * 'scope' field to the form but relies on the server defaulting to all supported scopes for a client when a
     * scope isn't specified.
     *
     * @param clientId The OAuth2 client id to use to obtain access tokens.
     * @param username The user name to send in the username field of the URLEncoded form of the request.
     * @param password The SecretReference to use to generate the password to send in the password field of the
     *                 URLEncoded form of the access token request. This reference to the
     *                 secret will be checked for a new password on an {@link #handle(Request, Form)} call and
     *                 the form updated with a new password.
     * @deprecated since 26.6.0
     */
    @Deprecated(since = "26.6.0", forRemoval = true)
    public ResourceOwnerPasswordGrantTypeHandler(String clientId, String username, SecretReference<GenericSecret> password) {
        this(clientId, CredentialPair.fixedPrincipalCredentialPair(username, password), Collections.emptySet());
    }

    @Override
    protected Promise<Form, NoSuchSecretException> handle(Request tokenEndpointRequest, Form form) {
        return super.handle(tokenEndpointRequest, form)
                .thenAsync((result) -> {
                    // Credentials are fetched again for every token request. Username and password
                    // are written with putSingle into the same form that the base handler
                    // returned.
                    return ownerCredentials.getAsync().then((PrincipalAndSecret<GenericSecret> principalAndSecret) -> {
                        result.putSingle("username", principalAndSecret.principal());
                        result.putSingle("password", principalAndSecret.secret()
                                .revealAsUtf8(chars -> String.valueOf(chars)));
                        return result;
                    });
                });
    }
}
