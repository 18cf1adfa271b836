/*
 * Builds a speech-box chat message and sends it to one player: a framed avatar glyph on the left,
 * a bold title after a speech indicator, and the message wrapped into lines. create only stores
 * the player, title and text. show renders the box with the given theme, or with a default theme
 * from MonologueTheme.builder(), and sends the result to that player.
 */
package ru.ixsavio.msb3.api.ui.monologue;

import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.Style;
import net.kyori.adventure.text.format.TextDecoration;
import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.resource.MonologueResources;
import ru.ixsavio.msb3.api.util.StringUtil;
import ru.ixsavio.msb3.resource.glyph.GlyphComponentBuilder;
import ru.ixsavio.msb3.resource.glyph.GlyphImage;

public final class Monologue {

    /**
     * Fourteen spaces prepended to every rendered line, placed after the avatar glyph on the one
     * line that carries it.
     */
    private static final Component INDENT_COMPONENT = Component.text(" ".repeat(14));

    private final Player player;
    private final String title;
    private final String message;

    private Monologue(Player player, String title, String message) {
        this.player = player;
        this.title = title;
        this.message = message;
    }

    public void show() {
        show(MonologueTheme.builder().build());
    }

    public void show(MonologueTheme theme) {
        player.sendMessage(toComponent(theme));
    }

    public static Monologue create(Player player, String title, String message) {
        return new Monologue(player, title, message);
    }

    private Component toComponent(MonologueTheme theme) {
        final GlyphImage speech = MonologueResources.getSpeechIndicator();
        final var text = Component.text(message);
        // Wraps the message at 180 width units, counting each character as 4 units, so about 45
        // characters fit on a line; a null or empty result means the text could not be wrapped.
        final var parts = StringUtil.splitIntoParts(text, 180, string -> string.length() * 4);

        if (parts == null || parts.length == 0) {
            throw new IllegalArgumentException("Cannot fit speech text");
        }

        // Row that starts with the avatar, where rows 0 and 1 hold the blank line and the title.
        // With 6 parts it is max(2,0)/2 + 1 = 2; with 3 or fewer parts it is 0.
        int avatarLineStart = Math.max(parts.length - 4, 0) / 2;
        if (parts.length > 3) avatarLineStart++;

        final TextComponent avatarComponent = new GlyphComponentBuilder()
                .append(Objects.requireNonNull(theme.getFrame()))
                .append(4, Objects.requireNonNull(theme.getAvatar()))
                .build();

        final var titleComponent = Component.empty()
                .append(speech.component())
                .append(Component.space())
                .append(Component.text(title, theme.getTitleColor(), TextDecoration.BOLD));

        final var monolog = Component.text();
        // Emits parts.length + 2 rows: row 0 is empty, row 1 is the title, and row k from 2 on is
        // part k - 2 in the theme's text colour.
        for (int lineIdx = 0; lineIdx < parts.length + 2; lineIdx++) {
            if (lineIdx == avatarLineStart) monolog.append(avatarComponent);

            monolog.append(INDENT_COMPONENT);

            if (lineIdx == 0) monolog.append(Component.newline());
            if (lineIdx == 1) monolog.append(titleComponent).append(Component.newline());

            if (lineIdx > 1) monolog
                    .append(parts[lineIdx - 2].applyFallbackStyle(Style.style(theme.getTextColor())))
                    .append(Component.newline());
        }

        // Pad short speeches so the avatar always has room
        if (parts.length < 4) {
            // Tops the output up to five rows, so one part (rows 0 to 2) gets 2 extra newlines.
            for (int i = parts.length + 2; i < 5; i++) {
                monolog.append(Component.newline());
            }
        }

        return monolog.asComponent();
    }
}
