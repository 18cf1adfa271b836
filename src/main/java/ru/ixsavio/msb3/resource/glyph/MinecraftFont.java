/*
 * Provides the default game font at chosen heights and ascents, with widths measured from one
 * texture. Static setup reads the texture once and records each character's grid index and pixel
 * width. compileFontProvider must run for a height and ascent before translate can use them.
 * compile adds the texture and built font to the pack, and translate rewrites text into the
 * provider characters while summing its width.
 */
package ru.ixsavio.msb3.resource.glyph;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.experimental.UtilityClass;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;

import ru.ixsavio.msb3.resource.utils.ImageUtils;

import team.unnamed.creative.ResourcePack;
import team.unnamed.creative.base.Writable;
import team.unnamed.creative.font.Font;
import team.unnamed.creative.font.FontProvider;
import team.unnamed.creative.texture.Texture;

/**
 * Variable-width default minecraft font
 */
@UtilityClass
public class MinecraftFont {

    private final Texture fontTexture = Texture.texture()
            .key(Key.key("msb3", "default_font.png"))
            .data(Writable.resource(MinecraftFont.class.getClassLoader(), "glyphs/defaults/minecraft_font.png"))
            .build();

    /**
     * List with available characters. To skip an empty character. Add a space at this position
     */
    private final List<String> alphabet = List.of(
            "      АБВГДЕЖЗИК", "ЛМНОПРСТУФХЦЧШЩЪ", "ЫЬЭЮЯабвгдежзикл", "мнопрстуфхцчшщъы",
            "ьэюяйЙёЁ        ", "₽!\"#$%&'()*+,-./", "0123456789: <=>?", "@ABCDEFGHIJKLMNO",
            "PQRSTUVWXYZ[\\]^_", "`abcdefghijklmno", "pqrstuvwxyz{|}  "
    );

    /**
     * Declared after alphabet and before fontWidths, because fontWidths reads it during static
     * setup.
     */
    private final Map<Character, Integer> characterIndexes = characterIndexes();
    private final int[] fontWidths = fontWidths();

    /**
     * For each height and ascent, holds the replacement characters in flat grid order, so
     * mapping[index] shares its index with characterIndexes.
     */
    private final Map<EntryKey, char[]> fontMap = new HashMap<>();
    private final Font.Builder font = Font.font().key(Key.key("msb3", "default_font"));

    /**
     * Gives every grid cell a flat row-major index. Spaces repeat, so ' ' keeps the index of its
     * last cell.
     */
    private Map<Character, Integer> characterIndexes() {
        var map = new HashMap<Character, Integer>();

        int index = 0;
        for (var line: alphabet) {
            for (char character: line.toCharArray()) {
                map.put(character, index++);
            }
        }

        return map;
    }

    /**
     * Cell size is image width over the first row's length and image height over the row count. A
     * character's width is its rightmost column holding a pixel with nonzero alpha, plus one:
     * pixels only in columns 0 to 4 give width 5.
     */
    private int[] fontWidths() {
        int[] result = new int[String.join("", alphabet).length()];
        var image = ImageUtils.imageFromWritable(fontTexture.data());

        int charWidth = image.getWidth() / alphabet.getFirst().length();
        int charHeight = image.getHeight() / alphabet.size();

        for (int y = 0; y < alphabet.size(); y++) {
            var line = alphabet.get(y);

            for (int x = 0; x < line.length(); x++) {
                var character = line.charAt(x);

                var index = characterIndexes.get(character);
                int width = 0;

                int startX = x * charWidth;
                int startY = y * charHeight;

                for (int dx = 0; dx < charWidth; dx++) {
                    for (int dy = 0; dy < charHeight; dy++) {
                        int color = image.getRGB(startX + dx, startY + dy);
                        int alpha = (color >> 24);

                        if (alpha == 0) continue;
                        width = dx + 1;
                    }
                }

                result[index] = width;
            }
        }

        return result;
    }

    /**
     * Builds the font from the providers registered so far; providers added by later
     * compileFontProvider calls are not in the returned font.
     */
    Font compile(ResourcePack resourcePack) {
        resourcePack.texture(fontTexture);

        var compiledFont = font.build();
        resourcePack.font(compiledFont);
        return compiledFont;
    }

    /**
     * Repeating a height and ascent does nothing. Otherwise every grid cell, blanks included,
     * takes a new character, and the rows keep grid order so the provider lays them over the same
     * texture cells as alphabet.
     */
    public void compileFontProvider(int height, int ascent) throws InvalidParameterException {
        if (ascent > height) {
            throw new InvalidParameterException("ascent(%s) > height(%s)".formatted(ascent, height));
        }

        var entryKey = new EntryKey(height, ascent);
        if (fontMap.containsKey(entryKey)) return;

        var newAlphabet = new ArrayList<String>();
        for (var line: alphabet) {
            var sb = new StringBuilder();
            for (int i = 0; i < line.length(); i++) {
                char glyph = GlyphCharacterFactory.takeFreeCharacter();
                sb.append(glyph);
            }
            newAlphabet.add(sb.toString());
        }
        fontMap.put(entryKey, String.join("", newAlphabet).toCharArray());

        var provider = FontProvider.bitMap();
        provider.height(height);
        provider.ascent(ascent);
        provider.file(fontTexture.key());
        provider.characters(newAlphabet);

        font.addProvider(provider.build());
    }

    /**
     * Line 0 uses ascent 8, each next line is 9 pixels lower
     */
    public Text translateByLineNumber(int lineNumber, String input) throws NullPointerException {
        // Works only for lines whose ascent was registered beforehand; any other line makes
        // translate throw NullPointerException.
        return translate(8 - (lineNumber * 9), input);
    }

    /**
     * Translate text to current font with height == 8
     */
    public Text translate(int ascent, String input) throws NullPointerException {
        return translate(8, ascent, input);
    }

    /**
     * Translate text to current font with preset height and ascent
     */
    public Text translate(int height, int ascent, String input) throws NullPointerException {
        var entryKey = new EntryKey(height, ascent);
        // Throws NullPointerException when compileFontProvider was never called for this height
        // and ascent.
        var mapping = Objects.requireNonNull(
            fontMap.get(entryKey),
            "Not registered mapping for height=%s ascent=%s".formatted(height, ascent)
        );

        int textWidth = 0;
        var sb = new StringBuilder();

        for (char character: input.toCharArray()) {
            // A space becomes spacing as wide as the height, e.g. 8 pixels at height 8.
            if (character == ' ') {
                textWidth += height;
                sb.append(Spacing.getAsString(height));
                continue;
            }

            // Characters outside the alphabet are drawn and measured as '?'.
            Integer index = characterIndexes.getOrDefault(character, characterIndexes.get('?'));

            char glyphChar = mapping[index];
            // Base widths are scaled from 8 to the height, plus a 1-pixel gap: base width 5 gives
            // 6 at height 8 and 11 at height 16.
            int charWidth = (int) ((fontWidths[index] / 8f) * height) + 1;

            textWidth += charWidth;
            sb.append(glyphChar);
        }

        return new Text(sb.toString(), textWidth);
    }

    private record EntryKey(int height, int ascent) { }

    /**
     * Created with {@link MinecraftFont} class.
     * Contains uniquely rendered text. All spaces between letters are omitted.
     * For placement between components use {@link GlyphComponentBuilder}
     */
    public static class Text implements GlyphComponent {

        private final String content;
        private final int length;

        private Component component = null;

        private Text(String content, int length) {
            this.content = content;
            // Drops the gap after the last character: two 6-pixel characters sum to 12 and are
            // stored as 11. GlyphComponentBuilder adds its own gap back.
            this.length = length - 1;
        }

        @Override
        public String content() {
            return content;
        }

        @Override
        public int width() {
            return length;
        }

        @Override
        public Component component() {
            // Built on first call and reused afterwards.
            if (component == null) {
                component = Component.text(content);
            }
            return component;
        }
    }
}
