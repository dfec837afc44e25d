package org.braledex.secrets.oauth2;

import java.util.Collection;
import java.util.Collections;

import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.secrets.SecretReference;
import org.braledex.util.promise.Promise;

/**
 * Handles JSON Web Token (JWT) grant processing for a JWT signed with a stored secret (e.g. an asymmetric private key)
 * to allow the AccessTokenSecretStore to obtain access tokens from an STS.
 */
public class JwtBearerGrantTypeHandler extends GrantTypeHandler {
    /**
     * The JWT is re-read from this reference on every token request, so a rotated assertion is
     * picked up without rebuilding the handler.
     */
    private final SecretReference<GenericSecret> jwtReference;

    /**
     * Creates a new JwtBearerGrantTypeHandler, scoped to the passed Scope(s), configured with a specific
     * clientId and a reference to a JWT assertion to use in the request.
     *
     * @param jwtReference A SecretReference to a stored secret that contains a JWT that will be retrieved any time the
     *                     JwtBearerGrantTypeHandler gets used to exchange a bearer grant for an access token.
     * @param clientId The OAuth2 client id to use to obtain access tokens. If null, then presumes that the requestor
     *                 will be handling client identification and authentication using Basic Authorization or similar
     *                 mechanism.
     * @param scope A list of scopes to populate the scope field in a token exchange
     *                 (e.g. to obtain access tokens for).
     */
    public JwtBearerGrantTypeHandler(SecretReference<GenericSecret> jwtReference, String clientId, Collection<String> scope) {
        // The grant type is the standard JWT bearer URN; the assertion itself is added per request
        // in handle.
        super("urn:ietf:params:oauth:grant-type:jwt-bearer", clientId, scope);
        this.jwtReference = jwtReference;
    }

    /**
     * Creates a new JwtBearerGrantTypeHandler, scoped to the passed Scope(s), configured with a delegated clientId
     * and a reference to a JWT assertion to use in the request.
     *
     * @param jwtReference A SecretReference to a stored secret that contains a JWT that will be retrieved any time the
     *                     JwtBearerGrantTypeHandler gets used to exchange a bearer grant for an access token.
     * @param scope A list of scopes to populate the scope field in a token exchange
     *                 (e.g. to obtain access tokens for).
     */
    public JwtBearerGrantTypeHandler(SecretReference<GenericSecret> jwtReference, Collection<String> scope) {
        this(jwtReference, null, scope);
    }

    /**
     * Creates a new JwtBearerGrantTypeHandler with default scoping, configured with a delegated clientId
     * and a reference to a JWT assertion to use in the request.
     *
     * @param jwtReference A SecretReference to a stored secret that contains a JWT that will be retrieved any time the
     *                     JwtBearerGrantTypeHandler gets used to exchange a bearer grant for an access token.
     */
    public JwtBearerGrantTypeHandler(SecretReference<GenericSecret> jwtReference) {
        this(jwtReference, null, Collections.emptySet());
    }

    @Override
    protected Promise<Form, NoSuchSecretException> handle(Request tokenEndpointRequest, Form form) {
        return super.handle(tokenEndpointRequest, form)
                .thenAsync(newForm -> jwtReference.getAsync().then((jwtSecret) -> {
                    String jwt = jwtSecret.revealAsUtf8((chars) -> new String(chars));
                    // add, not putSingle, appends the assertion, so a form that already carries an
                    // assertion would hold two values.
                    newForm.add("assertion", jwt);
                    return newForm;
                }));
    }
}
