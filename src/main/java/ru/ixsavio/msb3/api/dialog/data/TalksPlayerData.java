/*
 * Record holding two string sets, one for opened dialogs and one for clicked buttons.
 */
package ru.ixsavio.msb3.api.dialog.data;

import java.util.Set;

public record TalksPlayerData(
        Set<String> openedDialogs,
        Set<String> clickedButtons
) {
}
