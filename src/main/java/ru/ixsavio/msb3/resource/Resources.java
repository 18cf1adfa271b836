/*
 * Holds one process-wide resource pack and default font, and turns registered glyphs into finished
 * pack content. Callers register glyphs with createGlyph until compile runs once. compile then
 * adds the text-font providers, builds the glyph fonts and the default font into the pack, and
 * adds atlases for the glyph textures. After that, both createGlyph and a second compile throw
 * IllegalStateException.
 */
package ru.ixsavio.msb3.resource;

import java.util.HashMap;

import lombok.Getter;
import lombok.experimental.UtilityClass;

import net.kyori.adventure.key.Key;

import ru.ixsavio.msb3.resource.glyph.GlyphImage;
import ru.ixsavio.msb3.resource.glyph.GlyphRegistry;
import ru.ixsavio.msb3.resource.glyph.MinecraftFont;

import team.unnamed.creative.ResourcePack;
import team.unnamed.creative.atlas.Atlas;
import team.unnamed.creative.base.Writable;
import team.unnamed.creative.font.Font;

@UtilityClass
public class Resources {

    @Getter
    private final ResourcePack resourcePack = init();
    @Getter
    private final Font.Builder defaultFont = Font.font();
    /**
     * Must stay below resourcePack and defaultFont, because these static fields initialize in
     * order and the registry constructor already writes a spacing provider into defaultFont.
     */
    private final GlyphRegistry glyphs = new GlyphRegistry(resourcePack, defaultFont);

    private boolean compiled = false;

    private ResourcePack init() {
        var resourcePack = ResourcePack.resourcePack();
        resourcePack.packMeta(46, "Skyforge MSB3 - Resource pack");
        resourcePack.icon(Writable.resource(Resources.class.getClassLoader(), "logo.png"));
        resourcePack.unknownFile("credits.txt", Writable.stringUtf8("skyforge.example"));
        return resourcePack;
    }

    private void generateAtlases() {
        var atlases = new HashMap<String, Atlas.Builder>();
        glyphs.compileAtlases(atlases);
        for (var atlas: atlases.values()) {
            resourcePack.atlas(atlas.build());
        }
    }

    public ResourcePack compile() throws IllegalStateException {
        if (compiled) throw new IllegalStateException("Already compiled");
        compiled = true;

        for (int line = 0; line < 4; line++) {
            MinecraftFont.compileFontProvider(8, 8 - line * 9);
        }

        glyphs.compile();
        resourcePack.font(defaultFont.build());

        generateAtlases();

        return resourcePack;
    }

    public GlyphImage createGlyph(Key key, Writable writableTexture, int height, int ascent) throws IllegalStateException {
        if (compiled) throw new IllegalStateException("Resources already compiled");
        return glyphs.register(key, writableTexture, height, ascent);
    }

    public GlyphImage glyph(Key key) throws NullPointerException {
        return glyphs.getGlyph(key);
    }
}
