package ru.ixsavio.msb3.resource.utils;

import lombok.experimental.UtilityClass;

@UtilityClass
public class ClassPreLoader {

    /**
     * Runs the static initialisation of the class (glyph holders register their glyphs there)
     */
    public void preload(Class<?> clazz) {
        try {
            // Initialisation runs once per class loader; an already initialised class is left as
            // is, and errors thrown by the initialiser are not caught here.
            Class.forName(clazz.getName(), true, clazz.getClassLoader());
        } catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
