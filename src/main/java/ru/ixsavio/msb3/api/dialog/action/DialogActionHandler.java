/*
 * Contract for a button action, which receives the click that triggered it and that action's
 * params.
 */
package ru.ixsavio.msb3.api.dialog.action;

import ru.ixsavio.msb3.api.dialog.DialogButtonClick;
import ru.ixsavio.msb3.api.util.Params;

public interface DialogActionHandler {

    void handle(DialogButtonClick click, Params params);
}
