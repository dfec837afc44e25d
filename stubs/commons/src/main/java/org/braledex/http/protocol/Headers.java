// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * HTTP headers: names without regard to case, each with its values.
 */
public final class Headers extends TreeMap<String, List<String>> {
    private static final long serialVersionUID = 1L;

    Headers() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * Adds a value to a header.
     *
     * @param name the header name
     * @param value the value
     * @return these headers
     */
    public Headers add(String name, String value) {
        computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        return this;
    }
}
