/*
 * Holds four glyph images and returns the one matching a ButtonNumber, using the same numbering as
 * Button so field N lines up with button N.
 */
package ru.ixsavio.msb3.api.resource.dialog;

import ru.ixsavio.msb3.resource.glyph.GlyphImage;

public record TextField(GlyphImage field1, GlyphImage field2, GlyphImage field3, GlyphImage field4) {

    /**
     * Exhaustive over the four constants with no default branch, so a new ButtonNumber constant
     * breaks compilation here.
     */
    public GlyphImage get(ButtonNumber number) {
        return switch (number) {
            case BUTTON_1 -> field1;
            case BUTTON_2 -> field2;
            case BUTTON_3 -> field3;
            case BUTTON_4 -> field4;
        };
    }
}
