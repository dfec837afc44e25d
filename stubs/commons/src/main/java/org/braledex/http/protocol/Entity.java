// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.protocol;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.braledex.util.promise.Promise;
import org.braledex.util.promise.Promises;

/**
 * The body of a request or response.
 */
public final class Entity {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private byte[] bytes = new byte[0];

    /**
     * @return the bytes of the body
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * @param bytes the bytes of the body
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return the body as UTF-8 text
     */
    public String getString() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Parses the body as JSON.
     *
     * @return the promise of the parsed maps, lists and values; an empty or malformed body fails
     */
    public Promise<Object, IOException> getJsonAsync() {
        try {
            if (bytes.length == 0) {
                throw new IOException("The entity is empty");
            }
            return Promises.newResultPromise(MAPPER.readValue(bytes, Object.class));
        } catch (IOException e) {
            return Promises.newExceptionPromise(e);
        }
    }
}
