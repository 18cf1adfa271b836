/*
 * Holds four glyph images and returns one chosen by a ButtonNumber, each constant mapping to the
 * field with the same digit.
 */
package ru.ixsavio.msb3.api.resource.dialog;

import ru.ixsavio.msb3.resource.glyph.GlyphImage;

public record Button(GlyphImage button1, GlyphImage button2, GlyphImage button3, GlyphImage button4) {

    /**
     * The switch expression covers all four constants with no default, so adding a constant to
     * ButtonNumber makes this stop compiling.
     */
    public GlyphImage get(ButtonNumber number) {
        return switch (number) {
            case BUTTON_1 -> button1;
            case BUTTON_2 -> button2;
            case BUTTON_3 -> button3;
            case BUTTON_4 -> button4;
        };
    }
}
