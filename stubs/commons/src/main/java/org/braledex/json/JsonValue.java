// Replacement for the missing framework: a small working stand-in written from this project's callers.
package org.braledex.json;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A JSON value: a map, list, string, number, boolean or null. Reading an absent member gives a value that holds
 * null, never null itself.
 */
public class JsonValue {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Object object;

    /**
     * Wraps an object.
     *
     * @param object the object, a JsonValue's object is taken
     */
    public JsonValue(Object object) {
        this.object = object instanceof JsonValue ? ((JsonValue) object).object : object;
    }

    /**
     * Wraps an object.
     *
     * @param object the object
     * @return the JSON value
     */
    public static JsonValue json(Object object) {
        return new JsonValue(object);
    }

    /**
     * A JSON object of the entries that are not null.
     *
     * @param fields the fields, made by {@link #field} and {@link #fieldIfNotNull}
     * @return the object
     */
    @SafeVarargs
    public static Map<String, Object> object(Map.Entry<String, Object>... fields) {
        final Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : fields) {
            if (field != null) {
                map.put(field.getKey(), field.getValue());
            }
        }
        return map;
    }

    /**
     * A field of a JSON object.
     *
     * @param name the name
     * @param value the value
     * @return the field
     */
    public static Map.Entry<String, Object> field(String name, Object value) {
        return new SimpleImmutableEntry<>(name, value instanceof JsonValue ? ((JsonValue) value).object : value);
    }

    /**
     * A field that is left out of the object when its value is null.
     *
     * @param name the name
     * @param value the value
     * @return the field, or null
     */
    public static Map.Entry<String, Object> fieldIfNotNull(String name, Object value) {
        return value == null ? null : field(name, value);
    }

    /**
     * Reads a member of an object.
     *
     * @param name the member name
     * @return its value, holding null when absent
     */
    public JsonValue get(String name) {
        return new JsonValue(object instanceof Map ? ((Map<?, ?>) object).get(name) : null);
    }

    /**
     * Reads the value at a pointer.
     *
     * @param pointer the pointer
     * @return its value, holding null when absent
     */
    public JsonValue get(JsonPointer pointer) {
        JsonValue value = this;
        for (String token : pointer.tokens()) {
            value = value.get(token);
        }
        return value;
    }

    /**
     * Rejects a null value.
     *
     * @return this value
     * @throws JsonValueException when the value is null
     */
    public JsonValue required() {
        if (object == null) {
            throw new JsonValueException("Expecting a value");
        }
        return this;
    }

    /**
     * Gives a default for a null value.
     *
     * @param defaultValue the default
     * @return this value, or the default when this is null
     */
    public JsonValue defaultTo(Object defaultValue) {
        return object == null ? new JsonValue(defaultValue) : this;
    }

    /**
     * @return the string, or null
     */
    public String asString() {
        return as(String.class);
    }

    /**
     * @return the number as a long
     * @throws JsonValueException when the value is not a number
     */
    public long asLong() {
        final Number number = as(Number.class);
        if (number == null) {
            throw new JsonValueException("Expecting a number");
        }
        return number.longValue();
    }

    /**
     * @return the boolean, or null
     */
    public Boolean asBoolean() {
        return as(Boolean.class);
    }

    /**
     * Reads a list whose elements are of the given type.
     *
     * @param type the element type
     * @param <T> the element type
     * @return the list, or null
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> asList(Class<T> type) {
        final List<?> list = as(List.class);
        if (list != null && !list.stream().allMatch(e -> e == null || type.isInstance(e))) {
            throw new JsonValueException("Expecting a list of " + type.getSimpleName());
        }
        return (List<T>) list;
    }

    /**
     * @return the member names of an object, else an empty set
     */
    @SuppressWarnings("unchecked")
    public Set<String> keys() {
        return object instanceof Map ? ((Map<String, ?>) object).keySet() : Collections.emptySet();
    }

    /**
     * @return whether the value is not null
     */
    public boolean isNotNull() {
        return object != null;
    }

    /**
     * @return the wrapped object
     */
    public Object getObject() {
        return object;
    }

    private <T> T as(Class<T> type) {
        if (object != null && !type.isInstance(object)) {
            throw new JsonValueException("Expecting a " + type.getSimpleName() + ": " + this);
        }
        return type.cast(object);
    }

    /**
     * @return the value as JSON text
     */
    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new JsonException("Unable to print JSON", e);
        }
    }
}
