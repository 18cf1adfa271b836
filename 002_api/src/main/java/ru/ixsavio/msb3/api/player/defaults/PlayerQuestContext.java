package ru.ixsavio.msb3.api.player.defaults;

import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;

public class PlayerQuestContext extends PlayerContext {

    public PlayerQuestContext(MsbPlayer player) {
        super(player);
    }

    @Override
    public void init() {

    }

    @Override
    public void dispose() {

    }
}
