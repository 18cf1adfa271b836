/*
 * Action that starts a script, named by the required scriptId param, for the clicking player. If
 * the param is missing or ScriptRegistry cannot create the script, a debug error is sent and the
 * dialog stays open.
 */
package ru.ixsavio.msb3.api.dialog.action;

import lombok.extern.log4j.Log4j2;
import lombok.val;

import ru.ixsavio.msb3.api.debug.DebugMessage;
import ru.ixsavio.msb3.api.dialog.DialogButtonClick;
import ru.ixsavio.msb3.api.script.ScriptRegistry;
import ru.ixsavio.msb3.api.script.ScriptService;
import ru.ixsavio.msb3.api.util.Params;

@Log4j2
public class ScriptDialogActionHandler implements DialogActionHandler {

    @Override
    public void handle(DialogButtonClick click, Params params) {
        val player = click.player();

        if(!params.contains("scriptId")){
            DebugMessage.sendError(player, "Отсутствует обязательный параметр scriptId для команды script");
            return;
        }

        val scriptId = params.getString("scriptId");

        val script = ScriptRegistry.findAndCreateScript(scriptId);
        if(script.isEmpty()){
            log.error("Script {} not found", scriptId);
            DebugMessage.sendError(player, "Скрипт с идентификатором %s не найден".formatted(scriptId));
            return;
        }

        // The dialog closes only once the script has been found, and before the script starts; the
        // whole params object, scriptId included, is passed on to it.
        click.renderer().close(false);
        ScriptService.ofPlayer(player).start(script.get(), params);
    }
}
