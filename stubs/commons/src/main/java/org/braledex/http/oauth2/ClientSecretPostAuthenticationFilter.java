// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.oauth2;

import org.braledex.http.Filter;
import org.braledex.http.Handler;
import org.braledex.http.filter.Filters;
import org.braledex.http.protocol.Form;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * OAuth2 client_secret_post authentication: adds client_id and client_secret to the request's form body.
 */
public class ClientSecretPostAuthenticationFilter implements Filter {
    private final Filter delegate;

    /**
     * Creates the filter.
     *
     * @param clientId the client id
     * @param clientSecret the reference to the client secret
     */
    public ClientSecretPostAuthenticationFilter(String clientId, SecretReference<GenericSecret> clientSecret) {
        this(CredentialPair.fixedPrincipalCredentialPair(clientId, clientSecret));
    }

    /**
     * Creates the filter.
     *
     * @param credentials the client id and secret
     */
    public ClientSecretPostAuthenticationFilter(CredentialPair<GenericSecret> credentials) {
        delegate = Filters.withCredentials(credentials, (request, pair) -> {
            final Form form = new Form();
            form.putSingle("client_id", pair.principal());
            form.putSingle("client_secret", pair.secret().revealAsUtf8(String::new));
            final String body = request.getEntity().getString();
            request.setEntity(body.isEmpty() ? form.toString() : body + "&" + form);
        });
    }

    @Override
    public Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next) {
        return delegate.filter(context, request, next);
    }
}
