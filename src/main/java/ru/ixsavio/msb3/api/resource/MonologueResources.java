/*
 * Holds monologue glyphs: avatars and frames registered per identifier into static HashMaps, plus
 * one shared speech indicator built at class load from a PNG bundled in the jar. Each glyph is
 * created through Resources.createGlyph with fixed height and y numbers under the msb3:monologue
 * key path, and the getters return Optional.empty for identifiers never registered.
 */
package ru.ixsavio.msb3.api.resource;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.Getter;
import lombok.experimental.UtilityClass;

import net.kyori.adventure.key.Key;

import ru.ixsavio.msb3.api.util.ResourceFromJar;
import ru.ixsavio.msb3.resource.Resources;
import ru.ixsavio.msb3.resource.glyph.GlyphImage;

import team.unnamed.creative.base.Writable;

@UtilityClass
public class MonologueResources {

    public static final String DEFAULT = "default";

    private static final Map<String, GlyphImage> avatars = new HashMap<>();
    private static final Map<String, GlyphImage> frames = new HashMap<>();
    /**
     * Built once during static initialization, so the bundled image must load before any use of
     * this class; Lombok generates a static getSpeechIndicator for it.
     */
    @Getter private static final GlyphImage speechIndicator = Resources.createGlyph(
            Key.key("msb3", "monologue/speech_indicator"),
            ResourceFromJar.of("glyphs/monologue/speech_indicator.png"),
            8,
            6
    );

    /**
     * Avatars are passed 42 and 2 as height and y, and frames 50 and 6; registering an identifier
     * again replaces its glyph.
     */
    public static void registerAvatar(String identifier, Writable writable) {
        var glyph = Resources.createGlyph(
                Key.key("msb3", "monologue/avatar/" + identifier),
                writable,
                42,
                2
        );
        avatars.put(identifier, glyph);
    }

    public static void registerFrame(String identifier, Writable writable) {
        var glyph = Resources.createGlyph(
                Key.key("msb3", "monologue/frame/" + identifier),
                writable,
                50,
                6
        );
        frames.put(identifier, glyph);
    }

    public static Optional<GlyphImage> getAvatar(String identifier) {
        return Optional.ofNullable(avatars.get(identifier));
    }

    public static Optional<GlyphImage> getFrame(String identifier) {
        return Optional.ofNullable(frames.get(identifier));
    }
}
