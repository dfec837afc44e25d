// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.handler;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;

import org.braledex.http.Handler;
import org.braledex.http.protocol.Request;
import org.braledex.http.protocol.Response;
import org.braledex.http.protocol.Status;
import org.braledex.services.context.Context;
import org.braledex.util.promise.NeverThrowsException;
import org.braledex.util.promise.Promise;
import org.braledex.util.promise.PromiseImpl;

/**
 * Sends requests over HTTP with the JDK's client. A request that cannot be sent gives a 502 response whose cause
 * is the failure.
 */
public final class HttpClientHandler implements Handler {
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @Override
    public Promise<Response, NeverThrowsException> handle(Context context, Request request) {
        final PromiseImpl<Response, NeverThrowsException> promise = PromiseImpl.create();
        try {
            final byte[] body = request.getEntity().getBytes();
            final HttpRequest.Builder builder = HttpRequest.newBuilder(request.getUri()).method(request.getMethod(),
                    body.length == 0 ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
            request.getHeaders().forEach((name, values) -> values.forEach(value -> builder.header(name, value)));
            client.sendAsync(builder.build(), BodyHandlers.ofByteArray()).whenComplete((reply, failure) -> {
                final Response response = new Response(new Status(reply == null ? 502 : reply.statusCode()));
                if (reply == null) {
                    response.setCause(failure);
                } else {
                    response.getEntity().setBytes(reply.body());
                }
                promise.handleResult(response);
            });
        } catch (RuntimeException e) {
            final Response response = new Response(new Status(502));
            response.setCause(e);
            promise.handleResult(response);
        }
        return promise;
    }
}
