/*
 * Pairs two glyph images as a single immutable value with no further logic.
 */
package ru.ixsavio.msb3.api.resource.dialog;

import ru.ixsavio.msb3.resource.glyph.GlyphImage;

public record Substrate(
        GlyphImage part1,
        GlyphImage part2
) {
}
