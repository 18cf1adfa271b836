/*
 * Names one registered condition handler plus its string parameters, and evaluates it for a button
 * about to be shown. A null id, an unregistered handler or a thrown exception each count as a
 * failed check, so the button stays hidden. Only the null id and the exception produce a debug
 * message, and only the exception is logged.
 */
package ru.ixsavio.msb3.api.dialog;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.FieldDefaults;

import net.minestom.server.entity.Player;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.Nullable;

import ru.ixsavio.msb3.api.debug.DebugMessage;
import ru.ixsavio.msb3.api.ui.dialogue.DialogueRenderer;
import ru.ixsavio.msb3.api.util.Params;

@Getter
@Setter
@FieldDefaults(level = AccessLevel.PRIVATE)
@AllArgsConstructor
@NoArgsConstructor
public class DialogCondition {

    private static final Logger log = LogManager.getLogger(DialogCondition.class);

    @Nullable String conditionId;
    @Nullable Map<String, String> params;

    public boolean check(Player player, Dialog dialog, DialogButton button, DialogueRenderer renderer) {
        if (conditionId == null) {
            DebugMessage.sendError(player, "Идентификатор условия для кнопки имеет значение null");
            return false;
        }

        var condition = DialogRegistry.findConditionHandler(conditionId);
        // An unknown condition id fails silently, with no debug message or log entry.
        if (condition.isEmpty()) return false;

        try {
            return condition.get().check(player, dialog, button, renderer, Params.of(params));
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            DebugMessage.send(player, "Во время проверки условия для кнопки произошла ошибка conditionId=%s params=%s"
                    .formatted(conditionId, params));
        }

        // Reached only after a caught exception, so a failing handler hides the button.
        return false;
    }

}
