/*
 * Contract for a condition check: given the player, dialog, button, current renderer and the
 * condition's params, it returns whether the condition holds.
 */
package ru.ixsavio.msb3.api.dialog.condition;

import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.dialog.Dialog;
import ru.ixsavio.msb3.api.dialog.DialogButton;
import ru.ixsavio.msb3.api.ui.dialogue.DialogueRenderer;
import ru.ixsavio.msb3.api.util.Params;

public interface DialogConditionHandler {

    boolean check(Player player, Dialog dialog, DialogButton button, DialogueRenderer renderer, Params params);
}
