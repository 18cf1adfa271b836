/*
 * Links a glyph key to its image glyph and the textures it uses.
 */
package ru.ixsavio.msb3.resource.glyph;

import java.util.List;

import net.kyori.adventure.key.Key;

import team.unnamed.creative.texture.Texture;

public record GlyphResourceHolder(Key key, GlyphImage glyph, List<Texture> textures) {
}
