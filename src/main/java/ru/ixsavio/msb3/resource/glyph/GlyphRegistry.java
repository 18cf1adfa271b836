/*
 * Registers image glyphs and turns them into font and atlas data in a resource pack. The
 * constructor puts a spacing provider into the shared default font. register stores each texture
 * in the pack and adds a one-character bitmap provider to a font for the key's namespace. compile
 * builds those namespace fonts into the pack and references them from the default font, followed
 * by the Minecraft text font. compileAtlases adds every glyph texture to an atlas for its
 * namespace.
 */
package ru.ixsavio.msb3.resource.glyph;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.key.Key;

import ru.ixsavio.msb3.resource.utils.ImageUtils;

import team.unnamed.creative.ResourcePack;
import team.unnamed.creative.atlas.Atlas;
import team.unnamed.creative.atlas.AtlasSource;
import team.unnamed.creative.base.Writable;
import team.unnamed.creative.font.Font;
import team.unnamed.creative.font.FontProvider;
import team.unnamed.creative.texture.Texture;

public class GlyphRegistry {

    private final ResourcePack resourcePack;
    private final Font.Builder defaultFont;

    /**
     * Glyphs by key; registering a repeated key replaces the map entry.
     */
    private final Map<Key, GlyphResourceHolder> glyphs = new HashMap<>();
    /**
     * One font builder per key namespace, keyed as namespace:glyphs_font.
     */
    private final Map<String, Font.Builder> glyphFonts = new HashMap<>();

    public GlyphRegistry(ResourcePack resourcePack, Font.Builder defaultFont) {
        this.resourcePack = resourcePack;
        this.defaultFont = defaultFont;
        precompileSpacing();
    }

    private void precompileSpacing() {
        defaultFont.key(Font.MINECRAFT_DEFAULT);
        defaultFont.addProvider(FontProvider.reference(Spacing.compile(resourcePack)));
    }

    public void compile() {
        for (var fontBuilder: glyphFonts.values()) {
            var font = fontBuilder.build();

            resourcePack.font(font);
            defaultFont.addProvider(FontProvider.reference(font));
        }

        // Added after all namespace fonts, so it becomes the last provider of the default font.
        defaultFont.addProvider(FontProvider.reference(MinecraftFont.compile(resourcePack)));
    }

    public void compileAtlases(Map<String, Atlas.Builder> atlases) {
        for (var holder: glyphs.values()) {
            for (var texture: holder.textures()) {
                var key = texture.key();
                // One atlas per texture namespace, keyed namespace:gui, shared across calls
                // through the caller's map.
                var atlas = atlases.computeIfAbsent(key.namespace(), identifier -> {
                    var newAtlas = Atlas.atlas();
                    newAtlas.key(Key.key(identifier, "gui"));
                    return newAtlas;
                });
                // The atlas source drops the .png suffix, so ns:glyphs/icon.png becomes
                // ns:glyphs/icon.
                atlas.addSource(AtlasSource.single(Key.key(key.namespace(), key.value().replace(".png", ""))));
            }
        }
    }

    public GlyphImage register(Key key, Writable writableTexture, int height, int ascent) {
        var font = glyphFonts.computeIfAbsent(key.namespace(), namespace -> {
            var newFont = Font.font();
            newFont.key(Key.key(namespace, "glyphs_font"));
            return newFont;
        });
        // Each glyph takes its own character from GlyphCharacterFactory, and the bitmap provider
        // maps that character to this texture.
        char character = GlyphCharacterFactory.takeFreeCharacter();

        var image = ImageUtils.imageFromWritable(writableTexture);
        var texture = Texture.texture()
                .key(Key.key(key.namespace(), "glyphs/" + key.value() + ".png"))
                .data(writableTexture)
                .build();

        resourcePack.texture(texture);
        bitMapProvider(height, ascent, font, character, texture);

        // the texture is scaled to the requested height, so its width scales by the same factor
        int width = image.getWidth();
        // A 32x16 image registered at height 8 gets width (8/16)*32 = 16; the cast truncates any
        // fraction.
        if (height != image.getHeight()) {
            width = (int) (((double) height / image.getHeight()) * width);
        }

        var glyph = new GlyphImage(Character.toString(character), height, width, ascent);
        var holder = new GlyphResourceHolder(key, glyph, List.of(texture));

        glyphs.put(key, holder);
        return holder.glyph();
    }

    public GlyphImage getGlyph(Key key) {
        // An unknown key throws NullPointerException naming the key.
        return Objects.requireNonNull(glyphs.get(key), "Unknown glyph identifier: %s".formatted(key.asString())).glyph();
    }

    /**
     * The provider file key is the texture key itself, including its .png suffix.
     */
    private void bitMapProvider(int height, int ascent, Font.Builder font, char character, Texture texture) {
        var provider = FontProvider.bitMap()
                .file(Key.key(texture.key().namespace(), texture.key().value()))
                .height(height)
                .ascent(ascent)
                .characters(Character.toString(character))
                .build();

        font.addProvider(provider);
    }
}
