// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.filter;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BiConsumer;

import org.braledex.http.Filter;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.secrets.GenericSecret;
import org.braledex.secrets.SecretReference;
import org.braledex.secrets.credentials.CredentialPair;
import org.braledex.secrets.credentials.PrincipalAndSecret;
import org.braledex.util.encode.Base64;
import org.braledex.util.promise.Promises;

/**
 * Common filters.
 */
public final class Filters {
    private Filters() {
    }

    /**
     * HTTP Basic client authentication with the form-url-encoded id and secret (RFC 6749 section 2.3.1).
     *
     * @param clientId the client id
     * @param clientSecret the reference to the client secret
     * @return the filter
     */
    public static Filter newUrlEncodedHttpBasicAuthFilter(String clientId, SecretReference<GenericSecret> clientSecret) {
        return newUrlEncodedHttpBasicAuthFilter(CredentialPair.fixedPrincipalCredentialPair(clientId, clientSecret));
    }

    /**
     * HTTP Basic client authentication with the form-url-encoded id and secret (RFC 6749 section 2.3.1).
     *
     * @param credentials the client id and secret
     * @return the filter
     */
    public static Filter newUrlEncodedHttpBasicAuthFilter(CredentialPair<GenericSecret> credentials) {
        return withCredentials(credentials, (request, pair) -> {
            final String idAndSecret = encode(pair.principal()) + ":"
                    + pair.secret().revealAsUtf8(chars -> encode(new String(chars)));
            request.getHeaders().add("Authorization",
                    "Basic " + Base64.encode(idAndSecret.getBytes(StandardCharsets.UTF_8)));
        });
    }

    /**
     * A filter that reads the credentials before each request and writes them into it. When they cannot be read,
     * the request is not sent and the response is a 401 whose cause is the failure.
     *
     * @param credentials the credentials
     * @param writer writes the credentials into the request
     * @return the filter
     */
    public static Filter withCredentials(CredentialPair<GenericSecret> credentials,
            BiConsumer<Request, PrincipalAndSecret<GenericSecret>> writer) {
        return (context, request, next) -> credentials.getAsync().thenAsync(pair -> {
            writer.accept(request, pair);
            return next.handle(context, request);
        }, e -> {
            final Response response = new Response(new Status(401));
            response.setCause(e);
            return Promises.newResultPromise(response);
        });
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
