/*
 * Base for per-player state bound to an MsbPlayer; subclasses must implement init and dispose,
 * while firstSpawn is an optional no-op hook.
 */
package ru.ixsavio.msb3.api.player;

import lombok.Getter;

import net.minestom.server.entity.Player;

@Getter
public abstract class PlayerContext {

    private final MsbPlayer player;

    public PlayerContext(MsbPlayer player) {
        this.player = player;
    }

    public abstract void init();

    public void firstSpawn() {}

    public abstract void dispose();

    /**
     * Throws ClassCastException for a player that is not an MsbPlayer.
     */
    public static <T extends PlayerContext> T of(Player player, Class<T> clazz) {
        return ((MsbPlayer) player).getContext(clazz);
    }
}
