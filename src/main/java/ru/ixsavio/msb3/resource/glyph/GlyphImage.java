package ru.ixsavio.msb3.resource.glyph;

import net.kyori.adventure.text.Component;

/**
 * Custom character displaying an image texture
 */
public final class GlyphImage implements GlyphComponent {

    private final String content;
    private final int height;
    private final int width;
    private final int ascent;

    private final Component component;

    /**
     * @param content single character for image
     * @param height  height, not less than the ascent value
     * @param width   the width of the displayed texture
     * @param ascent  vertical shift of the texture
     */
    public GlyphImage(String content, int height, int width, int ascent) {
        // Only an ascent above height is rejected. Equal values pass, and a negative ascent is
        // allowed.
        if (ascent > height) {
            throw new IllegalArgumentException("ascent(%s) > height(%s)".formatted(ascent, height));
        }

        this.content = content;
        this.height = height;
        this.width = width;
        this.ascent = ascent;

        // Built once, because content never changes after construction.
        this.component = Component.text(content);
    }

    @Override
    public String content() {
        return content;
    }

    public int height() {
        return height;
    }

    @Override
    public int width() {
        return width;
    }

    public int ascent() {
        return ascent;
    }

    @Override
    public Component component() {
        return component;
    }
}
