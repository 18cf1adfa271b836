package ru.ixsavio.msb3.api.util;

import java.util.Map;

/**
 * Read-only string parameters of a script, a dialog action or a dialog condition
 */
public record Params(Map<String, String> values) {

    public static final Params EMPTY = new Params(Map.of());

    public static Params of(Map<String, String> values) {
        // Null gives the shared EMPTY; otherwise the map is copied, so later changes by the caller
        // don't show, and null keys or values throw.
        return values == null ? EMPTY : new Params(Map.copyOf(values));
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * Null when the key is absent.
     */
    public String getString(String key) {
        return values.get(key);
    }
}
