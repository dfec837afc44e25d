// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Handles an HTTP request. A failure to reach the server is a response with an error status and a cause.
 */
@FunctionalInterface
public interface Handler {
    /**
     * Handles the request.
     *
     * @param context the context
     * @param request the request
     * @return the promise of the response
     */
    Promise<Response, NeverThrowsException> handle(Context context, Request request);
}
