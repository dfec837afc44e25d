// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.protocol;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.braledex.json.JsonValue;

/**
 * An HTTP request.
 */
public final class Request {
    private final Headers headers = new Headers();
    private final Entity entity = new Entity();
    private String method = "GET";
    private URI uri;

    /**
     * @return the method
     */
    public String getMethod() {
        return method;
    }

    /**
     * @param method the method
     * @return this request
     */
    public Request setMethod(String method) {
        this.method = method;
        return this;
    }

    /**
     * @return the URI
     */
    public URI getUri() {
        return uri;
    }

    /**
     * @param uri the URI
     * @return this request
     */
    public Request setUri(URI uri) {
        this.uri = uri;
        return this;
    }

    /**
     * @return the headers
     */
    public Headers getHeaders() {
        return headers;
    }

    /**
     * @return the body
     */
    public Entity getEntity() {
        return entity;
    }

    /**
     * Sets the body: a JsonValue becomes JSON text with its content type, a String its UTF-8 bytes.
     *
     * @param value the body
     */
    public void setEntity(Object value) {
        if (value instanceof JsonValue) {
            headers.add("Content-Type", "application/json");
        }
        entity.setBytes(value.toString().getBytes(StandardCharsets.UTF_8));
    }
}
