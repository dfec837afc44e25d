// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.json;

import java.util.Arrays;
import java.util.List;

/**
 * A path of member names or array indexes, such as {@code auth/client_token}.
 */
public final class JsonPointer {
    private final List<String> tokens;

    private JsonPointer(String path) {
        tokens = Arrays.asList(path.replaceFirst("^/", "").split("/"));
    }

    /**
     * Creates a pointer.
     *
     * @param path the path, its parts separated by '/'
     * @return the pointer
     */
    public static JsonPointer ptr(String path) {
        return new JsonPointer(path);
    }

    List<String> tokens() {
        return tokens;
    }
}
