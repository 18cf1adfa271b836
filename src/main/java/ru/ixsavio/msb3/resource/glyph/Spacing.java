package ru.ixsavio.msb3.resource.glyph;

import java.util.HashMap;

import lombok.experimental.UtilityClass;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import team.unnamed.creative.ResourcePack;
import team.unnamed.creative.font.Font;
import team.unnamed.creative.font.FontProvider;

/**
 * Moves the text cursor by a number of pixels: one space character for each power of two, both ways
 */
@UtilityClass
public class Spacing {

    /**
     * Characters advance 1, 2, 4 up to 1024 pixels, so one of each covers up to 2047.
     */
    private final int POWERS = 11;

    /**
     * Both arrays take 22 characters from GlyphCharacterFactory when the class initialises,
     * forward first.
     */
    private final char[] forward = takeCharacters();
    private final char[] backward = takeCharacters();

    private char[] takeCharacters() {
        var characters = new char[POWERS];
        for (int i = 0; i < POWERS; i++) characters[i] = GlyphCharacterFactory.takeFreeCharacter();
        return characters;
    }

    Font compile(ResourcePack resourcePack) {
        var advances = new HashMap<String, Integer>();
        for (int i = 0; i < POWERS; i++) {
            advances.put(Character.toString(forward[i]), 1 << i);
            advances.put(Character.toString(backward[i]), -(1 << i));
        }

        var font = Font.font(Key.key("msb3", "spacing"), FontProvider.space(advances));
        resourcePack.font(font);
        return font;
    }

    public Component get(int pixels) {
        return Component.text(getAsString(pixels));
    }

    public String getAsString(int pixels) {
        var characters = pixels < 0 ? backward : forward;
        int rest = Math.abs(pixels);

        var sb = new StringBuilder();
        for (int i = POWERS - 1; i >= 0; i--) {
            // Greedy from the largest power: 13 becomes 8 + 4 + 1; 0 gives an empty string, and
            // above 2047 the 1024 character repeats.
            for (; rest >= 1 << i; rest -= 1 << i) sb.append(characters[i]);
        }
        return sb.toString();
    }
}
