package ru.ixsavio.msb3.resource.glyph;

import lombok.experimental.UtilityClass;

/**
 * Hands out the characters of the private use area, each once
 */
@UtilityClass
public class GlyphCharacterFactory {

    private final char FIRST = '\uE000';
    private final char LAST = '\uF8FF';

    private char next = FIRST;

    public synchronized char takeFreeCharacter() {
        // Characters are handed out in ascending order; once next passes LAST every call throws.
        if (next > LAST) throw new IllegalStateException("No free glyph characters left");
        return next++;
    }

    public synchronized int countUsedChars() {
        return next - FIRST;
    }

    /**
     * 6400 characters, 0xE000 to 0xF8FF inclusive.
     */
    public int countCharRange() {
        return LAST - FIRST + 1;
    }
}
