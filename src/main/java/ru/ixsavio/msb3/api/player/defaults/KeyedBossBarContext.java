/*
 * Tracks boss bars shown to one player under string ids, so a bar can be replaced or hidden by its
 * id; dispose hides them all.
 */
package ru.ixsavio.msb3.api.player.defaults;

import java.util.HashMap;
import java.util.Map;

import net.kyori.adventure.bossbar.BossBar;

import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;

public class KeyedBossBarContext extends PlayerContext {

    private final Map<String, BossBar> bossBars = new HashMap<>();

    public KeyedBossBarContext(MsbPlayer player) {
        super(player);
    }

    @Override
    public void init() {

    }

    @Override
    public void dispose() {
        hideAll();
    }

    public void hideAll() {
        bossBars.forEach((barId, bossBar) -> getPlayer().hideBossBar(bossBar));
    }

    public void hide(String bossBarId) {
        var bossBar = bossBars.remove(bossBarId);
        // An unknown id is a no-op.
        if (bossBar == null) return;

        getPlayer().hideBossBar(bossBar);
    }

    /**
     * Showing under an id already in use hides the old bar first, so each id shows at most one
     * bar.
     */
    public BossBar show(String bossBarId, BossBar bossBar) {
        var prev = bossBars.put(bossBarId, bossBar);
        if (prev != null) getPlayer().hideBossBar(prev);

        getPlayer().showBossBar(bossBar);
        return bossBar;
    }
}
