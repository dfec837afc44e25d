// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.protocol;

import java.io.Closeable;

/**
 * An HTTP response. Its body is held in memory, so closing it frees nothing.
 */
public final class Response implements Closeable {
    private final Status status;
    private final Entity entity = new Entity();
    private Throwable cause;

    /**
     * Creates a response.
     *
     * @param status the status
     */
    public Response(Status status) {
        this.status = status;
    }

    /**
     * @return the status
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @return the body
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * @return the failure that made this response, or null
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * @param cause the failure that made this response
     */
    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public void close() {
    }
}
