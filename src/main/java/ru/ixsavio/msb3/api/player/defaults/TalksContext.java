/*
 * Holds one player's dialogue progress, namely the ids of opened dialogues and clicked buttons,
 * loaded through the dialog registry's data provider on init and saved back on dispose, plus a
 * flag to ignore dialogue conditions.
 */
package ru.ixsavio.msb3.api.player.defaults;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

import ru.ixsavio.msb3.api.dialog.DialogRegistry;
import ru.ixsavio.msb3.api.dialog.data.TalksPlayerData;
import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;

@Getter
@Setter
public class TalksContext extends PlayerContext {

    private boolean ignoreDialogConditions = false;
    private final Set<String> openedDialogues = Collections.synchronizedSet(new HashSet<>());
    private final Set<String> clickedButtons = Collections.synchronizedSet(new HashSet<>());

    public TalksContext(MsbPlayer player) {
        super(player);
    }

    @Override
    public void init() {
        var data = DialogRegistry.getPlayerDataProvider().load(getPlayer());
        // Added to the existing sets rather than replacing them, so the final fields keep the same
        // objects.
        openedDialogues.addAll(data.openedDialogs());
        clickedButtons.addAll(data.clickedButtons());
    }

    @Override
    public void dispose() {
        DialogRegistry.getPlayerDataProvider().save(getPlayer(), new TalksPlayerData(
                openedDialogues,
                clickedButtons
        ));
    }

}
