/*
 * Groups four glyph images into one immutable value, kept in declared order.
 */
package ru.ixsavio.msb3.api.resource.dialog;

import ru.ixsavio.msb3.resource.glyph.GlyphImage;

public record Background(GlyphImage part1, GlyphImage part2, GlyphImage part3, GlyphImage part4) {
}
