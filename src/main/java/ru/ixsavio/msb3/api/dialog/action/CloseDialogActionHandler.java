/*
 * Action handler that ignores its params and closes the clicked dialog's renderer, passing false
 * to close.
 */
package ru.ixsavio.msb3.api.dialog.action;

import ru.ixsavio.msb3.api.dialog.DialogButtonClick;
import ru.ixsavio.msb3.api.util.Params;

public class CloseDialogActionHandler implements DialogActionHandler {

    @Override
    public void handle(DialogButtonClick click, Params params) {
        click.renderer().close(false);
    }
}
