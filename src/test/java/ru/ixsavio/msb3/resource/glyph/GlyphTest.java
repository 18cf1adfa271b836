/*
 * Checks the glyph helpers against each other. Spacing's compiled space provider must give
 * advances that add up to any requested pixel count. MinecraftFont must be compiled for a height
 * and ascent before translate can use that pair, and the characters it hands out are counted
 * through GlyphCharacterFactory. GlyphComponentBuilder turns absolute and relative positions into
 * spacing strings. GlyphRegistry scales a texture's width to the requested height.
 */
package ru.ixsavio.msb3.resource.glyph;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.security.InvalidParameterException;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.resource.utils.ImageUtils;

import team.unnamed.creative.ResourcePack;
import team.unnamed.creative.font.Font;
import team.unnamed.creative.font.SpaceFontProvider;

class GlyphTest {

    @Test
    void spacingCharactersAddUpToTheRequestedPixels() {
        var advances = ((SpaceFontProvider) Spacing.compile(ResourcePack.resourcePack()).providers().getFirst()).advances();
        for (int pixels: new int[] {0, 1, -1, 19, -57, 2047, -3000}) {
            var string = Spacing.getAsString(pixels);
            assertEquals(pixels, string.chars().map(c -> advances.get(Character.toString(c))).sum(), string);
            // The expected length is one character per set bit of the remainder below 1024, plus
            // one per whole 1024. For example, -3000 gives 952 (6 bits) plus 2, so 8 characters,
            // and 2047 gives 10 bits plus 1, so 11.
            assertEquals(Integer.bitCount(Math.abs(pixels) % 1024) + Math.abs(pixels) / 1024, string.length());
        }
    }

    @Test
    void translateSumsWidthsAndMapsSpacesAndUnknownCharacters() {
        MinecraftFont.compileFontProvider(8, 7);
        int used = GlyphCharacterFactory.countUsedChars();
        // Compiling the same pair a second time must not take any new characters from the factory.
        MinecraftFont.compileFontProvider(8, 7);
        assertEquals(used, GlyphCharacterFactory.countUsedChars(), "same height/ascent is compiled once");

        // blank font image: every glyph is 0 px + 1 px gap, a space is `height` px, the last gap is not counted
        var text = MinecraftFont.translate(7, "ab c");
        // Tracing "ab c": 1 + 1 + 8 + 1 is 11, and dropping the final gap gives 10.
        assertEquals(1 + 1 + 8 + 1 - 1, text.width());
        var a = MinecraftFont.translate(7, "a").content();
        assertEquals(a + MinecraftFont.translate(7, "b").content() + Spacing.getAsString(8) + MinecraftFont.translate(7, "c").content(), text.content());
        assertNotEquals(a, MinecraftFont.translate(7, "b").content());
        // "§" has to produce exactly the characters of "?", which is how the test checks the
        // mapping of unknown characters.
        assertEquals(MinecraftFont.translate(7, "?").content(), MinecraftFont.translate(7, "§").content());

        MinecraftFont.compileFontProvider(16, 7);
        var tall = MinecraftFont.translate(16, 7, "a b");
        assertEquals(1 + 16 + 1 - 1, tall.width());
        assertNotEquals(a, tall.content().substring(0, 1), "each height/ascent has its own characters");
    }

    @Test
    void unregisteredOrInvalidHeightAndAscentAreRejected() {
        // An ascent that was never compiled fails with a NullPointerException whose message names
        // both values.
        var error = assertThrows(NullPointerException.class, () -> MinecraftFont.translate(8, -100, "a"));
        assertTrue(error.getMessage().contains("height=8 ascent=-100"), error.getMessage());
        // An ascent of 9 is above the height of 8, so this pair is rejected.
        assertThrows(InvalidParameterException.class, () -> MinecraftFont.compileFontProvider(8, 9));
        // This compile must happen first, so that line number 2 has a provider to resolve to.
        MinecraftFont.compileFontProvider(8, -10);
        assertEquals(MinecraftFont.translate(-10, "a").content(), MinecraftFont.translateByLineNumber(2, "a").content());
    }

    @Test
    void builderTurnsPositionsIntoSpacing() {
        var a = new GlyphImage("A", 8, 10, 7);
        var built = new GlyphComponentBuilder()
                .append(a)                               // 0..11
                .append(30, new GlyphImage("B", 8, 4, 7)) // 30..35
                .append(5, a)                            // back to 5..16
                .append(Position.RELATIVE, 3, a)         // 19..30
                .build(true);
        // The cursor moves 0 to 11, jumps 19 to reach 30, and moves 30 to 35. It then goes back 30
        // to 5, moves 5 to 16, and skips 3 to reach 19. The final -30 brings the cursor from 30
        // back to 0.
        var expected = "A" + Spacing.getAsString(19) + "B" + Spacing.getAsString(-30) + "A"
                + Spacing.getAsString(3) + "A" + Spacing.getAsString(-30);
        assertEquals(expected, PlainTextComponentSerializer.plainText().serialize(built));
    }

    @Test
    void registeredTextureWidthScalesWithHeight() {
        var pack = ResourcePack.resourcePack();
        var registry = new GlyphRegistry(pack, Font.font());
        var tall = registry.register(Key.key("test", "tall"), ImageUtils.imageToWritable(new BufferedImage(16, 32, BufferedImage.TYPE_INT_ARGB)), 8, 7);
        var same = registry.register(Key.key("test", "same"), ImageUtils.imageToWritable(new BufferedImage(10, 8, BufferedImage.TYPE_INT_ARGB)), 8, 7);
        var wide = registry.register(Key.key("test", "wide"), ImageUtils.imageToWritable(new BufferedImage(9, 6, BufferedImage.TYPE_INT_ARGB)), 8, 7);
        // The width scales as width × 8 / image height: 16×8/32 is 4, 10×8/8 is 10, and 9×8/6 is
        // 12.
        assertEquals(4, tall.width());
        assertEquals(10, same.width());
        assertEquals(12, wide.width());
        assertSame(tall, registry.getGlyph(Key.key("test", "tall")));
        assertNotNull(pack.texture(Key.key("test", "glyphs/tall.png")));
        // Asking for a key that was never registered throws instead of returning null.
        assertThrows(NullPointerException.class, () -> registry.getGlyph(Key.key("test", "missing")));

        registry.compile();
        // There are three registered glyphs, and compiling gives three providers in the font.
        assertEquals(3, pack.font(Key.key("test", "glyphs_font")).providers().size());
    }
}
