package ru.ixsavio.msb3.resource.glyph;

/**
 * Represents action with position
 * <p>
 * ABSOLUTE - will set absolutely position on screen <br>
 * RELATIVE - will add additional length to existing length of component
 */
public enum Position {
    RELATIVE, ABSOLUTE
}
