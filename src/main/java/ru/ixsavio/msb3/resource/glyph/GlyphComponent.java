/*
 * Text content with a known pixel width and an Adventure component form.
 */
package ru.ixsavio.msb3.resource.glyph;

import net.kyori.adventure.text.Component;

/**
 * Object containing variable-width text
 */
public interface GlyphComponent {

    String content();

    int width();

    Component component();
}
