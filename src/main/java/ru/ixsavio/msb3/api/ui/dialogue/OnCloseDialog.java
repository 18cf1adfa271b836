/*
 * A callback for a closing dialogue, told whether the player closed it.
 */
package ru.ixsavio.msb3.api.ui.dialogue;

public interface OnCloseDialog {

    void onClose(boolean closedByPlayer);

}
