/*
 * Action that moves the open dialogue to another registered dialog, named by the required dialogId
 * param. If the param is missing or no dialog has that id, a debug error goes to the clicking
 * player and nothing else happens. Otherwise the found dialog switches in place, using the click's
 * renderer and interlocutor.
 */
package ru.ixsavio.msb3.api.dialog.action;

import lombok.extern.log4j.Log4j2;
import lombok.val;

import net.kyori.adventure.key.Key;

import ru.ixsavio.msb3.api.debug.DebugMessage;
import ru.ixsavio.msb3.api.dialog.DialogButtonClick;
import ru.ixsavio.msb3.api.dialog.DialogRegistry;
import ru.ixsavio.msb3.api.util.Params;

@Log4j2
public class DialogDialogActionHandler implements DialogActionHandler {

    @Override
    public void handle(DialogButtonClick click, Params params) {
        val player = click.player();

        if(!params.contains("dialogId")){
            DebugMessage.sendError(player, "Отсутствует обязательный параметр dialogId для команды dialog");
            return;
        }

        val dialogId = params.getString("dialogId");

        val dialog = DialogRegistry.findDialog(Key.key(dialogId));
        if(dialog.isEmpty()){
            log.error("Dialog {} not found", dialogId);
            DebugMessage.sendError(player, "Диалог с идентификатором %s не найден".formatted(dialogId));
            return;
        }

        dialog.get().switchDialog(player, click.renderer(), click.interlocutor());
    }

}
