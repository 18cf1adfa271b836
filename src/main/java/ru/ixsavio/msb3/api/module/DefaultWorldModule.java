/*
 * Gives each joining player a separate copy of an Anvil world. Players are first parked in an
 * empty, frozen loading instance during configuration. On first spawn a world is built
 * asynchronously from the factory, stored in a map keyed by player UUID, and the player is moved
 * into it. On disconnect that map entry is taken out and the world is unloaded if no other entity
 * remains in it. Only the first init call registers listeners, and the shared map links the spawn
 * and disconnect listeners.
 */
package ru.ixsavio.msb3.api.module;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minestom.server.MinecraftServer;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.GameMode;
import net.minestom.server.event.player.AsyncPlayerConfigurationEvent;
import net.minestom.server.event.player.PlayerDisconnectEvent;
import net.minestom.server.event.player.PlayerMoveEvent;
import net.minestom.server.event.player.PlayerSpawnEvent;

import ru.ixsavio.msb3.api.world.World;
import ru.ixsavio.msb3.api.world.WorldFactory;

public class DefaultWorldModule {

    /**
     * Guards against registering the listeners twice; it is read and set only inside the
     * synchronized init.
     */
    private static boolean used = false;

    private DefaultWorldModule() {
    }

    public static void init(File worldDir, GameMode gameMode, Pos spawnPos, boolean preloadAllChunks) {
        init(worldDir, gameMode, () -> spawnPos, preloadAllChunks);
    }

    public static synchronized void init(
            File worldDir,
            GameMode gameMode,
            Supplier<Pos> spawnPosSupplier,
            boolean preloadAllChunks
    ) {
        if (used) {
            return;
        }
        used = true;

        // Players are held here without moving until their own world is created
        var loadingWorld = MinecraftServer.getInstanceManager().createInstanceContainer();
        // Cancelling every move keeps players frozen at the respawn point while their own world is
        // being built.
        loadingWorld.eventNode().addListener(PlayerMoveEvent.class, event -> event.setCancelled(true));

        WorldFactory factory;

        // With preloading, the factory loads the world files once, up front, before any player
        // joins; otherwise the anvil factory is used without that step.
        if (preloadAllChunks) {
            var preloadedFactory = WorldFactory.preloadedAnvil(worldDir);
            preloadedFactory.load();

            factory = preloadedFactory;
        } else {
            factory = WorldFactory.anvil(worldDir);
        }

        // Concurrent because world creation completes on another thread while the disconnect
        // listener runs on the event thread.
        final var worlds = new ConcurrentHashMap<UUID, World>();

        MinecraftServer.getGlobalEventHandler()
                .addListener(AsyncPlayerConfigurationEvent.class, event -> {
                    var player = event.getPlayer();
                    // This point applies only inside the loading instance; the real position comes
                    // from spawnPosSupplier once the world is ready.
                    player.setRespawnPoint(new Pos(0.0d, 60.0d, 0.0d));
                    player.setGameMode(gameMode);

                    event.setSpawningInstance(loadingWorld);
                })
                .addListener(PlayerSpawnEvent.class, event -> {
                    // Moving the player into the new world fires another spawn event, and this
                    // check stops it from creating a second world.
                    if (!event.isFirstSpawn()) return;

                    var player = event.getPlayer();
                    factory.createWorld().thenAccept(world -> {
                        worlds.put(player.getUuid(), world);
                        // The world is stored before the online check, so the disconnect listener
                        // either finds it in the map or this check sees the player gone. The
                        // two-argument remove only succeeds if the disconnect listener has not
                        // already taken this world, so it is unloaded here at most once.
                        if (!player.isOnline() && worlds.remove(player.getUuid(), world)) {
                            world.unload(); // the player left while the world was created
                            return;
                        }

                        player.setInstance(world.getInstance(), spawnPosSupplier.get());
                    });

                })
                .addListener(PlayerDisconnectEvent.class, event -> {
                    final var player = event.getPlayer();

                    final var world = worlds.remove(player.getUuid());
                    if (world == null) return;

                    // Counts every tracked entity except the leaving player. For example, a world
                    // holding only that player gives 0 and is unloaded, while one dropped item
                    // gives 1 and keeps it loaded.
                    var worldElements = world.getInstance().getEntityTracker()
                            .entities()
                            .stream()
                            .filter(entity -> entity != player)
                            .count();

                    if (worldElements == 0) {
                        world.unload();
                    }
                });
    }
}
