/*
 * Loads and saves a player's dialog progress as TalksPlayerData.
 */
package ru.ixsavio.msb3.api.dialog.data;

import ru.ixsavio.msb3.api.player.MsbPlayer;

public interface PlayerDataProvider {

    TalksPlayerData load(MsbPlayer player);

    void save(MsbPlayer player, TalksPlayerData data);
}
