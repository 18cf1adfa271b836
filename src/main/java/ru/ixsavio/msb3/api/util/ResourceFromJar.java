package ru.ixsavio.msb3.api.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Objects;

import lombok.experimental.UtilityClass;

import team.unnamed.creative.base.Writable;

/**
 * A resource of the classpath (the server's jar), read at once
 */
@UtilityClass
public class ResourceFromJar {

    public Writable of(String path) {
        // Resolves through the class loader that loaded this class.
        return of(ResourceFromJar.class.getClassLoader(), path);
    }

    public Writable of(ClassLoader classLoader, String path) {
        // A missing resource throws NullPointerException naming the path; the stream is closed
        // once fully read.
        try (var stream = Objects.requireNonNull(classLoader.getResourceAsStream(path), "Resource not found: " + path)) {
            return Writable.bytes(stream.readAllBytes());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
