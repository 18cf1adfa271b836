/*
 * Global registry of context providers that also builds MsbPlayer instances. create applies every
 * registered provider, in registration order, to the new player and stores each result on it; it
 * does not call the contexts' init, which is a separate call on the player.
 */
package ru.ixsavio.msb3.api.player;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import net.minestom.server.entity.Player;
import net.minestom.server.network.player.GameProfile;
import net.minestom.server.network.player.PlayerConnection;

import org.jetbrains.annotations.NotNull;

@UtilityClass
@Log4j2
public final class PlayerContextManager {

    /**
     * Re-registering an existing key replaces the provider but keeps its original position in the
     * order.
     */
    private static final Map<String, Function<MsbPlayer, ? extends PlayerContext>> contexts = new LinkedHashMap<>();

    public static MsbPlayer create(@NotNull PlayerConnection playerConnection, @NotNull GameProfile gameProfile) {
        var player = new MsbPlayer(playerConnection, gameProfile);

        for (var entry : contexts.entrySet()) {
            // Providers registered after a player was created never reach that player.
            var ctx = entry.getValue().apply(player);

            player.putContext(ctx);
        }

        return player;
    }

    public static void registerContext(Class<? extends PlayerContext> clazz, Function<MsbPlayer, ? extends PlayerContext> ctxProvider) {
        var key = clazz.getName();
        var prev = contexts.put(key, ctxProvider);

        // Duplicates are only logged; the newer provider wins.
        if (prev != null) {
            log.warn("Duplicate context registration for {}", key);
        }
    }

    public static <T extends PlayerContext> T getContext(Player player, Class<T> clazz) {
        return ((MsbPlayer) player).getContext(clazz);
    }
}
