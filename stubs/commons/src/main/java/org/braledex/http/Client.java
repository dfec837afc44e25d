// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http;

import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.services.context.RootContext;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;

/**
 * Sends requests through a handler in a root context.
 */
public final class Client {
    private final Handler handler;

    /**
     * Creates the client.
     *
     * @param handler the handler that sends requests
     */
    public Client(Handler handler) {
        this.handler = handler;
    }

    /**
     * Sends a request.
     *
     * @param request the request
     * @return the promise of the response
     */
    public Promise<Response, NeverThrowsException> send(Request request) {
        return handler.handle(new RootContext(), request);
    }
}
