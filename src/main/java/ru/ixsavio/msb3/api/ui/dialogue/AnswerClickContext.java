package ru.ixsavio.msb3.api.ui.dialogue;

import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.resource.dialog.ButtonNumber;

/**
 * Given to an answer button's handler; text is the raw button text passed to setButton, before any
 * wrapping.
 */
public record AnswerClickContext(Player player, DialogueRenderer renderer, ButtonNumber buttonNumber, String text) {

}
