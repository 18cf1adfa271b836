/*
 * Records an ordered list of placement and color entries, then turns them into one text component.
 * Each append adds a component placed either relative to a running cursor or at an absolute pixel
 * position. Color entries tint all later text. build walks the entries once, tracks the cursor in
 * pixels, and inserts Spacing components to move it.
 */
package ru.ixsavio.msb3.resource.glyph;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;

/**
 * Creates a string from several {@link GlyphImage} or {@link MinecraftFont.Text} objects or just strings
 */
public class GlyphComponentBuilder {

    private enum EntryType {COMPONENT, COLOR}

    private interface Entry { }

    /**
     * Shared newline entry: absolute position 0 first moves the cursor back to the left edge, then
     * emits a zero-width line break.
     */
    private static final Container NEW_LINE = new Container(EntryType.COMPONENT, new EntryComponent(Position.ABSOLUTE, 0, new Text("\n", 0)));

    /**
     * Kept in append order, so a color entry affects only components appended after it.
     */
    private final List<Container> entries = new ArrayList<>();

    /**
     * Appends to the end of an existing component object
     */
    public GlyphComponentBuilder append(GlyphComponent component) {
        return append(Position.RELATIVE, 0, component);
    }
    public GlyphComponentBuilder append(int absolutePosition, GlyphComponent component) {
        return append(Position.ABSOLUTE, absolutePosition, component);
    }
    public GlyphComponentBuilder append(Position position, int offset, GlyphComponent component) {
        entries.add(new Container(EntryType.COMPONENT, new EntryComponent(position, offset, component)));
        return this;
    }

    /**
     * Append a new line
     */
    public GlyphComponentBuilder appendNewLine() {
        entries.add(NEW_LINE);
        return this;
    }

    /**
     * Changes color of components placed after this call
     */
    public GlyphComponentBuilder setColorTo(TextColor color) {
        entries.add(new Container(EntryType.COLOR, new EntryColor(color)));
        return this;
    }
    public GlyphComponentBuilder resetColor() {
        return setColorTo(NamedTextColor.WHITE);
    }

    public TextComponent build() {
        return build(false);
    }

    /**
     * Build it
     *
     * @param resetPosition setting true returns the position to the left edge
     */
    public TextComponent build(boolean resetPosition) {
        // Every decoration is set to false rather than left unset, so the text does not pick up
        // decorations from its surroundings.
        var style = Style.style()
                .color(NamedTextColor.WHITE)
                .decoration(TextDecoration.ITALIC, false)
                .decoration(TextDecoration.BOLD, false)
                .decoration(TextDecoration.UNDERLINED, false)
                .decoration(TextDecoration.STRIKETHROUGH, false)
                .decoration(TextDecoration.OBFUSCATED, false)
                .build();

        var builder = Component.text().style(style);

        // Cursor in pixels from the left edge, including the 1-pixel gap after each component.
        int offset = 0;
        TextColor lastColor = NamedTextColor.WHITE;

        for (var entry: entries) {
            switch (entry.type) {
                case COLOR -> lastColor = entry.asColor().color;
                case COMPONENT -> {
                    var entryComponent = entry.asComponent();
                    var component = entryComponent.glyphComponent;

                    int value = entryComponent.offset;

                    switch (entryComponent.position) {
                        case ABSOLUTE -> {
                            // Moves by the difference to the target: cursor 11 and target 20
                            // append Spacing.get(9), and the cursor becomes 20.
                            builder.append(Spacing.get(value - offset));
                            offset = value;
                        }
                        case RELATIVE -> {
                            // The offset is added to the cursor; a zero offset appends no spacing.
                            if (value != 0) builder.append(Spacing.get(value));
                            offset += value;
                        }
                    }

                    // Adds the width plus one gap pixel: a 10-wide glyph at cursor 0 leaves the
                    // cursor at 11.
                    offset += entryComponent.glyphComponent.width() + 1;
                    // Uses content rather than component(), so the current color can be set on a
                    // fresh text component.
                    builder.append(Component.text(component.content(), lastColor));
                }
            }
        }

        // Negative spacing equal to the cursor returns to the left edge, e.g. Spacing.get(-26)
        // after a cursor of 26.
        if (resetPosition) builder.append(Spacing.get(-offset));

        return builder.build();
    }

    private record EntryComponent(Position position, int offset, GlyphComponent glyphComponent) implements Entry {}

    private record EntryColor(TextColor color) implements Entry {}

    /**
     * Tags each entry with its kind; the type must match the entry class, or the as* casts throw
     * ClassCastException.
     */
    private record Container(EntryType type, Entry obj) {

        EntryComponent asComponent() {
            return (EntryComponent) obj;
        }

        EntryColor asColor() {
            return (EntryColor) obj;
        }
    }

    /**
     * Plain fixed-width text, used here for the newline entry.
     */
    private static class Text implements GlyphComponent {

        private final String content;
        private final int width;
        private final Component component;

        private Text(String content, int width) {
            this.content = content;
            this.width = width;
            this.component = Component.text(content);
        }

        @Override
        public String content() {
            return content;
        }

        @Override
        public int width() {
            return width;
        }

        @Override
        public Component component() {
            return component;
        }
    }
}
