/*
 * Registers the navigator's glyphs and hands out each player's Navigator. The nine glyph constants
 * are created through Resources.createGlyph when the class is first initialized. Each is keyed in
 * the msb3 namespace and loaded from a PNG inside the jar. of looks the navigator up in the
 * player's context.
 */
package ru.ixsavio.msb3.api.ui.navigator;

import net.kyori.adventure.key.Key;
import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.NavigatorContext;
import ru.ixsavio.msb3.api.util.ResourceFromJar;
import ru.ixsavio.msb3.resource.Resources;
import ru.ixsavio.msb3.resource.glyph.GlyphImage;

public class Navigators {

    /**
     * Passed as the last argument for every arrow glyph, so all eight share it; the background
     * uses its own values.
     */
    private static final int ARROW_ASCENT = -5;

    /**
     * One arrow per compass direction, eight in all, differing only in key and image path.
     */
    public static final GlyphImage GLYPH_UP = Resources.createGlyph(
            Key.key("msb3", "navigator/up"),
            ResourceFromJar.of("glyphs/navigator/arrow/up.png"),
            16, ARROW_ASCENT
    );

    public static final GlyphImage GLYPH_UP_RIGHT = Resources.createGlyph(
            Key.key("msb3", "navigator/up_right"),
            ResourceFromJar.of("glyphs/navigator/arrow/up_right.png"),
            16, ARROW_ASCENT
    );

    public static final GlyphImage GLYPH_RIGHT = Resources.createGlyph(
            Key.key("msb3", "navigator/right"),
            ResourceFromJar.of("glyphs/navigator/arrow/right.png"),
            16, ARROW_ASCENT
    );

    public static final GlyphImage GLYPH_DOWN_RIGHT = Resources.createGlyph(
            Key.key("msb3", "navigator/down_right"),
            ResourceFromJar.of("glyphs/navigator/arrow/down_right.png"),
            16, ARROW_ASCENT
    );

    public static final GlyphImage GLYPH_DOWN = Resources.createGlyph(
            Key.key("msb3", "navigator/down"),
            ResourceFromJar.of("glyphs/navigator/arrow/down.png"),
            16, ARROW_ASCENT
    );

    public static final GlyphImage GLYPH_DOWN_LEFT = Resources.createGlyph(
            Key.key("msb3", "navigator/down_left"),
            ResourceFromJar.of("glyphs/navigator/arrow/down_left.png"),
            16, ARROW_ASCENT
    );

    public static final GlyphImage GLYPH_LEFT = Resources.createGlyph(
            Key.key("msb3", "navigator/left"),
            ResourceFromJar.of("glyphs/navigator/arrow/left.png"),
            16, ARROW_ASCENT
    );

    public static final GlyphImage GLYPH_UP_LEFT = Resources.createGlyph(
            Key.key("msb3", "navigator/up_left"),
            ResourceFromJar.of("glyphs/navigator/arrow/up_left.png"),
            16, ARROW_ASCENT
    );

    /**
     * Background image, created with size arguments different from the arrows'.
     */
    public static final GlyphImage GLYPH_BACKGROUND = Resources.createGlyph(
            Key.key("msb3", "navigator/background"),
            ResourceFromJar.of("glyphs/navigator/background.png"),
            64, 12
    );

    /**
     * Returns the player's NavigatorContext from PlayerContext; this compiles only because
     * NavigatorContext is a Navigator.
     */
    public static Navigator of(Player player) {
        return PlayerContext.of(player, NavigatorContext.class);
    }
}
