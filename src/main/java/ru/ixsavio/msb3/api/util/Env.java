/*
 * Reads environment variables as optional values; an unset variable gives an empty Optional.
 */
package ru.ixsavio.msb3.api.util;

import java.util.Optional;

import lombok.experimental.UtilityClass;

@UtilityClass
public class Env {

    public Optional<String> string(String name) {
        return Optional.ofNullable(System.getenv(name));
    }

    public Optional<Integer> integer(String name) {
        // A set but non-numeric value throws NumberFormatException.
        return Optional.ofNullable(System.getenv(name)).map(Integer::parseInt);
    }

    public Optional<Boolean> bool(String name) {
        // Any value other than "true", ignoring case, gives false.
        return Optional.ofNullable(System.getenv(name)).map(Boolean::parseBoolean);
    }
}
