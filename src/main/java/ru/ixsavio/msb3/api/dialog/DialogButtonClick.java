package ru.ixsavio.msb3.api.dialog;

import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.dialog.interlocutor.Interlocutor;
import ru.ixsavio.msb3.api.resource.dialog.ButtonNumber;
import ru.ixsavio.msb3.api.ui.dialogue.DialogueRenderer;

/**
 * Bundles what an action handler gets about one click: who clicked, the interlocutor, the dialog
 * and button, the slot pressed, and the renderer showing it.
 */
public record DialogButtonClick(
        Player player,
        Interlocutor interlocutor,
        Dialog dialog,
        DialogButton dialogButton,
        ButtonNumber buttonNumber,
        DialogueRenderer renderer
) {}
