// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Acts on a request before the next handler, and on its response.
 */
@FunctionalInterface
public interface Filter {
    /**
     * Filters the request.
     *
     * @param context the context
     * @param request the request
     * @param next the next handler
     * @return the promise of the response
     */
    Promise<Response, NeverThrowsException> filter(Context context, Request request, Handler next);
}
