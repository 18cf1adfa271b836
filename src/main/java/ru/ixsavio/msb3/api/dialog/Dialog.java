/*
 * Holds one dialogue screen's data (its text, optional theme id and buttons) and draws it into a
 * player's dialogue renderer. open reuses the player's existing renderer or creates one, fills it
 * through switchDialog, then shows it. switchDialog alone swaps content inside a renderer that is
 * already showing. Filling records the dialog id as viewed when asked, resolves the theme, and
 * assigns the buttons whose conditions pass to the button numbers in order.
 */
package ru.ixsavio.msb3.api.dialog;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import net.kyori.adventure.key.Key;
import net.minestom.server.entity.Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import ru.ixsavio.msb3.api.debug.DebugMessage;
import ru.ixsavio.msb3.api.dialog.interlocutor.Interlocutor;
import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.TalksContext;
import ru.ixsavio.msb3.api.resource.dialog.ButtonNumber;
import ru.ixsavio.msb3.api.ui.TalksThemes;
import ru.ixsavio.msb3.api.ui.dialogue.DialogueRenderer;
import ru.ixsavio.msb3.api.ui.dialogue.DialogueTheme;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class Dialog {

    private static final Logger log = LogManager.getLogger(Dialog.class);

    @Nullable Key id;
    String text;
    boolean rememberId;
    @Nullable String themeId;
    List<DialogButton> buttons;

    public void switchDialog(Player player, DialogueRenderer renderer, Interlocutor interlocutor) {
        var ctx = PlayerContext.of(player, TalksContext.class);

        // Requires id to be set when rememberId is true, since id.asString() is called here.
        if (rememberId) {
            ctx.getOpenedDialogues().add(id.asString());

            DebugMessage.send(player, "Идентификатор диалога %s был сохранен в список просмотренных диалогов"
                    .formatted(id.asString()));
        }

        // Заполнение интерфейса
        {
            // Default theme, kept when themeId is null or names an unknown theme; an unknown theme
            // is also logged and reported in debug mode.
            var theme = DialogueTheme.builder().build();

            if (themeId != null) {
                var themeOpt = TalksThemes.getDialogueTheme(themeId);
                if (themeOpt.isPresent()) theme = themeOpt.get();
                else {
                    DebugMessage.sendError(player, "Не найдена тема для диалога с идентификатором %s"
                            .formatted(themeId));

                    log.error("Unknown theme: {}", themeId);
                }
            }

            // The interlocutor's avatar replaces whatever avatar the theme carries.
            renderer.setTheme(theme.toBuilder().setAvatar(interlocutor.getDialogAvatar()).build());
            renderer.setText(text);

            // Clears every slot first, so buttons from a previously shown dialog do not linger.
            for (var number: ButtonNumber.values()) renderer.removeButton(number);
            var buttons = new ArrayList<>(getButtons());
            // Works on a copy, so filtering leaves this dialog's button list unchanged.
            buttons.removeIf(b -> !b.checkConditions(player, this, b, renderer));
            // Fills slots in ButtonNumber order. With two passing buttons, only the first two
            // slots get one, and any buttons beyond the number of slots are dropped.
            for (var number: ButtonNumber.values()) {
                if (buttons.isEmpty()) break;
                var button = buttons.removeFirst();
                // The callback builds the click record from the player, slot and renderer it is
                // given at click time.
                renderer.setButton(number, button.getText(), buttonCtx -> {
                    var click = new DialogButtonClick(buttonCtx.player(), interlocutor, this, button, buttonCtx.buttonNumber(), buttonCtx.renderer());
                    button.onClick(click);
                });
            }
            renderer.rerender();
        }
    }

    /**
     * Synchronized on this Dialog instance, so opening the same dialog for several players runs
     * one at a time.
     */
    public synchronized void open(Player player, Interlocutor interlocutor) {
        var renderer = DialogueRenderer.getRenderer(player)
                .orElseGet(() -> new DialogueRenderer(player, DialogueTheme.builder().build()));

        switchDialog(player, renderer, interlocutor);
        renderer.show();
    }

}
