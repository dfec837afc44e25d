package org.braledex.secrets.oauth2;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.secrets.NoSuchSecretException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * Handles form based OAuth2 grant type processing for a defined client_id to allow the AccessTokenSecretStore to
 * obtain access tokens from an STS.
 * <p>
 * Base for all grants. It writes grant_type, optional client_id and optional scope into the
 * token request form, and subclasses add their own fields after calling it.
 */
public abstract class GrantTypeHandler {
    private final String grantType;
    private final String clientId;
    private final Collection<String> scope;

    /**
     * Creates a new GrantTypeHandler that will use scopes listed in scope when requesting tokens and sends the
     * specified clientId as part of the auth process.
     *
     * @param grantType A string representing the grant type being used (defined by the version of OAuth2 in use).
     * @param clientId The OAuth2 client id to use to obtain access tokens. If null, then presumes that the requestor
     *                 will be handling client identification and authentication using Basic Authorization or similar
     *                 mechanism.
     * @param scope The set of scopes to request tokens for.
     */
    protected GrantTypeHandler(String grantType, String clientId, Collection<String> scope) {
        this.grantType = Objects.requireNonNull(grantType, "grant type cannot be null");
        // Null is allowed and means no client_id field is added to the form.
        this.clientId = clientId;
        // An empty collection, rather than null, is the way to request the server's default scope.
        this.scope = Objects.requireNonNull(scope, "scope cannot be null");
    }

    /**
     * Creates a new GrantTypeHandler that requests no specific scope, leaving the scope to the server's default,
     * and sends the specified client as part of the auth process.
     *
     * @param grantType A string representing the grant type being used (defined by the version of OAuth2 in use).
     * @param clientId The OAuth2 client id to use to obtain access tokens. If null, then presumes that the requestor
     *                 will be handling client identification and authentication using Basic Authorization or similar
     *                 mechanism.
     */
    protected GrantTypeHandler(String grantType, String clientId) {
        this(grantType, clientId, Collections.emptySet());
    }

    /**
     * Used to process and potentially modify the application/x-www-form-urlencoded body payload to the actual STS
     * for obtaining the access token for a grant type.
     *
     * @param tokenEndpointRequest The HTTP request to the STS. Used to check authentication if needed to form
     *                             request—typically not updated in this method.
     * @param tokenRequestForm The current form to STS, to which the grant type, client id and scope are added.
     * @return A Promise containing the Form that will be used to make the access token secret grant request.
     */
    protected Promise<Form, NoSuchSecretException> handle(Request tokenEndpointRequest, Form tokenRequestForm) {
        // putSingle replaces any value already present, so calling handle again on the same form
        // does not duplicate fields.
        tokenRequestForm.putSingle("grant_type", grantType);
        if (clientId != null) {
            tokenRequestForm.putSingle("client_id", clientId);
        }
        // An empty scope sends no scope field at all. Otherwise scopes are joined with single
        // spaces, e.g. ["read", "write"] becomes "read write".
        if (!scope.isEmpty()) {
            tokenRequestForm.putSingle("scope", String.join(" ", scope));
        }
        return Promises.newResultPromise(tokenRequestForm);
    }

    /**
     * Returns the grant type string associated with this mechanism.
     * @return The grant type.
     */
    public String getGrantType() {
        return grantType;
    }

    /**
     * Return the client id configured for this grant handler.
     * @return The client id, which is not required to be present but helps with logging if debugging.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Gets the scope.
     *
     * @return the list or empty set of scopes being obtained tokens for.
     */
    protected Collection<String> getScope() {
        return scope;
    }

    @Override
    public String toString() {
        return "GrantTypeHandler{" +
                "grantType='" + grantType + '\'' +
                ", clientId='" + clientId + '\'' +
                '}';
    }
}
