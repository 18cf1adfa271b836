package ru.ixsavio.msb3.api.ui.bossbar;

import lombok.experimental.UtilityClass;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.KeyedBossBarContext;

@UtilityClass
public class KeyedBossBars {

    /**
     * Shows a boss bar with only a title under the key, replacing the one shown under it before
     */
    public BossBar showText(Player player, String id, Component text) {
        // Progress 0 leaves the bar unfilled, so only the title carries content.
        var bossBar = BossBar.bossBar(text, 0f, BossBar.Color.WHITE, BossBar.Overlay.PROGRESS);
        return PlayerContext.of(player, KeyedBossBarContext.class).show(id, bossBar);
    }
}
