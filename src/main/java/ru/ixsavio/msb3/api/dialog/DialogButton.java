/*
 * Describes one dialog button: its label, the registered action run on click, that action's string
 * parameters, and the conditions deciding whether it is shown. checkConditions gates display.
 * onClick looks the action up in DialogRegistry and runs it. Only if the action finishes without
 * throwing does it record the button id in the player's clicked-buttons list. A missing action id,
 * an unregistered action or a thrown exception is reported through debug messages, not thrown to
 * the caller.
 */
package ru.ixsavio.msb3.api.dialog;

import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.TalksContext;
import ru.ixsavio.msb3.api.ui.dialogue.DialogueRenderer;
import ru.ixsavio.msb3.api.util.Params;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class DialogButton {

    private static final Logger log = LogManager.getLogger(DialogButton.class);

    /**
     * A random UUID per instance is the identity used by equals and hashCode, so two buttons with
     * identical data stay distinct.
     */
    final UUID uuid = UUID.randomUUID();
    @Nullable Key id;
    String text;
    @Nullable String actionId;
    @Nullable Map<String, String> params;
    List<DialogCondition> conditions;

    public boolean checkConditions(Player player, Dialog dialog, DialogButton button, DialogueRenderer renderer) {
        var ctx = PlayerContext.of(player, TalksContext.class);
        // A per-player flag bypasses all conditions and shows every button.
        if (ctx.isIgnoreDialogConditions()) return true;

        // Conditions are checked in list order, and the first failing one stops the check; an
        // empty list passes.
        for (var condition: conditions) {
            if (!condition.check(player, dialog, button, renderer)) return false;
        }

        return true;
    }
    
    public void onClick(DialogButtonClick click) {
        final var player = click.player();

        if (actionId == null) {
            DebugMessage.sendError(player, "actionId для кнопки имеет значение null");
            return;
        }

        var action = DialogRegistry.findActionHandler(actionId);
        if (action.isEmpty()) {
            DebugMessage.sendError(player, "Действие кнопки с идентификатором '%s' не зарегистрировано".formatted(actionId));
            return;
        }

        boolean success;
        try {
            DebugMessage.send(player, "Выполнение действия диалога actionId=%s params=%s".formatted(actionId, params));
            action.get().handle(click, Params.of(params));
            success = true;
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            DebugMessage.sendError(player, """
                    Произошла ошибка при выполнении действия клика кнопки. actionId=%s params=%s
                    %s: %s""".formatted(actionId, params, ex.getClass().getSimpleName(), ex.getMessage()));
            success = false;
        }

        if (!success) return;

        // Buttons without an id still run their action but are never recorded.
        if (id != null) {
            var ctx = PlayerContext.of(player, TalksContext.class);
            ctx.getClickedButtons().add(id.asString());
            DebugMessage.send(player, "Идентификатор кнопки диалога %s был сохранен в список нажатых кнопок"
                    .formatted(id.asString()));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (obj == this) return true;

        if (obj instanceof DialogButton button) {
            return uuid.equals(button.uuid);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

}
