// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.http.protocol;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Form fields, each with its values, in the order they were first set.
 */
public final class Form extends LinkedHashMap<String, List<String>> {
    private static final long serialVersionUID = 1L;

    /**
     * Sets a field to one value.
     *
     * @param name the name
     * @param value the value
     */
    public void putSingle(String name, String value) {
        put(name, new ArrayList<>(List.of(value)));
    }

    /**
     * Adds a value to a field.
     *
     * @param name the name
     * @param value the value
     */
    public void add(String name, String value) {
        computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    /**
     * Makes this form the request's application/x-www-form-urlencoded body.
     *
     * @param request the request
     * @return the request
     */
    public Request toRequestEntity(Request request) {
        request.getHeaders().add("Content-Type", "application/x-www-form-urlencoded");
        request.setEntity(toString());
        return request;
    }

    /**
     * @return the form-url-encoded fields
     */
    @Override
    public String toString() {
        return entrySet().stream()
                .flatMap(field -> field.getValue().stream().map(value -> encode(field.getKey()) + "=" + encode(value)))
                .collect(Collectors.joining("&"));
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
