/*
 * Wraps a Minestom instance container and keeps, per chunk, a list of spots where static entities
 * should exist. Each time a chunk with spots loads, the listener registered in the constructor
 * builds fresh entities from the spots' suppliers. spawnStaticEntity adds a spot and also spawns
 * the entity at once if its chunk is already loaded. setChunkUnloading adds or removes an optional
 * listener that unloads chunks players leave, and unload kicks players and unregisters the whole
 * instance.
 */
package ru.ixsavio.msb3.api.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import net.minestom.server.MinecraftServer;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.event.EventListener;
import net.minestom.server.event.instance.InstanceChunkLoadEvent;
import net.minestom.server.event.player.PlayerChunkUnloadEvent;
import net.minestom.server.instance.Chunk;
import net.minestom.server.instance.EntityTracker;
import net.minestom.server.instance.InstanceContainer;

import ru.ixsavio.msb3.api.entity.StaticEntity;

@Log4j2
public class World {

    @Getter private final InstanceContainer instance;
    /**
     * The map is concurrent and each list is a synchronized list, so spawnStaticEntity can add
     * spots while the load listener walks the same list.
     */
    @Getter private final Map<ChunkPos, List<StaticEntity.Spot>> staticEntitiesSpots = new ConcurrentHashMap<>();
    /**
     * Null while chunk unloading is off; otherwise it holds the listener currently registered on
     * the instance's event node.
     */
    @Getter private EventListener<PlayerChunkUnloadEvent> chunkUnloadListener;

    /**
     * Package-private, so worlds are built through WorldFactory.createWorld(InstanceContainer).
     */
    World(InstanceContainer instance) {
        this.instance = instance;

        instance.eventNode().addListener(InstanceChunkLoadEvent.class, event -> {
            final var chunkPos = new ChunkPos(event.getChunkX(), event.getChunkZ());
            if (!staticEntitiesSpots.containsKey(chunkPos)) return;

            staticEntitiesSpots.get(chunkPos).forEach(spot -> {
                // The supplier runs on every load of the chunk, so each load creates a new entity
                // rather than reusing an earlier one.
                var entity = spot.supplier().get();
                entity.setInstance(instance, spot.pos());
            });
        });
    }

    /**
     * Returns early once the instance is unregistered, so a second call does nothing.
     */
    public synchronized void unload() {
        if (!instance.isRegistered()) return;

        log.info("Unloading world {} ({})", instance.getUuid(), instance.getChunkLoader().getClass().getSimpleName());

        // Online players are kicked; players still listed but offline cannot be kicked, so they
        // are dropped from the entity tracker directly.
        for (var player: instance.getPlayers()) {
            if (player.isOnline()) {
                player.kick("World forced to unload");
            } else {
                instance.getEntityTracker().unregister(player, EntityTracker.Target.ENTITIES, null);
            }
        }

        MinecraftServer.getInstanceManager().unregisterInstance(instance);
    }

    /**
     * Four cases: no listener and false does nothing, no listener and true registers one, a
     * listener and true does nothing, and a listener and false removes it and clears the field.
     */
    public synchronized void setChunkUnloading(boolean unload) {
        if (chunkUnloadListener == null) {
            if (!unload) return;

            chunkUnloadListener = EventListener.of(PlayerChunkUnloadEvent.class, event -> {
                // Looks the chunk up in this world's instance and stops if that chunk is not
                // loaded.
                final var chunk = instance.getChunk(event.getChunkX(), event.getChunkZ());
                if (chunk == null) return;

                // Shadows the field with the instance the event reports.
                final var instance = event.getInstance();
                // Static entities alone do not keep a chunk loaded, because the load listener
                // re-creates them when the chunk loads again.
                if (chunk.getViewers().isEmpty() && !hasNonStaticEntities(chunk)) {
                    // A NullPointerException from unloadChunk is caught and ignored.
                    try {
                        instance.unloadChunk(event.getChunkX(), event.getChunkZ());
                    } catch (NullPointerException ignored) {
                    }
                }
            });

            instance.eventNode().addListener(chunkUnloadListener);
            return;
        }

        if (unload) return;
        instance.eventNode().removeListener(chunkUnloadListener);
        chunkUnloadListener = null;
    }

    /**
     * Example: pos x=35, z=-1 gives chunkX 35>>4 = 2 and chunkZ -1>>4 = -1. If that chunk is not
     * loaded, the entity appears only when it loads.
     */
    public void spawnStaticEntity(Pos pos, Supplier<StaticEntity> supplier) {
        final var chunkPos = new ChunkPos(pos.chunkX(), pos.chunkZ());
        // computeIfAbsent creates the chunk's list once; later spots for the same chunk are
        // appended to it.
        staticEntitiesSpots.computeIfAbsent(chunkPos, key -> Collections.synchronizedList(new ArrayList<>()))
                .add(new StaticEntity.Spot(pos, supplier));

        if (instance.isChunkLoaded(pos.chunkX(), pos.chunkZ())) {
            supplier.get().setInstance(instance, pos);
        }
    }

    /**
     * True if any entity in the chunk, a player for example, is not a StaticEntity.
     */
    private boolean hasNonStaticEntities(Chunk chunk) {
        return instance
                .getChunkEntities(chunk)
                .stream()
                .anyMatch(entity -> !(entity instanceof StaticEntity));
    }

    /**
     * Chunk coordinates used as the map key; record equality compares both fields.
     */
    private record ChunkPos(int chunkX, int chunkZ) {
    }
}
