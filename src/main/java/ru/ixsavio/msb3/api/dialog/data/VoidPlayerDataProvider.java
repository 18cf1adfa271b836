/*
 * Provider that keeps nothing: each load returns new, empty, mutable sets and save discards its
 * input, so no progress survives between loads.
 */
package ru.ixsavio.msb3.api.dialog.data;

import java.util.HashSet;

import ru.ixsavio.msb3.api.player.MsbPlayer;

public class VoidPlayerDataProvider implements PlayerDataProvider {

    @Override
    public TalksPlayerData load(MsbPlayer player) {
        return new TalksPlayerData(new HashSet<>(), new HashSet<>());
    }

    @Override
    public void save(MsbPlayer player, TalksPlayerData data) {
    }
}
