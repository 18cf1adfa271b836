/*
 * Base for building World objects. Each subclass implements loadWorld to create an
 * InstanceContainer and wraps it through the protected createWorld(InstanceContainer). The public
 * entry points run loadWorld either on another thread or on the caller's thread, then log the
 * instance's UUID and chunk loader type. Static methods pick the concrete factory.
 */
package ru.ixsavio.msb3.api.world;

import java.io.File;
import java.util.concurrent.CompletableFuture;

import lombok.extern.log4j.Log4j2;

import net.minestom.server.instance.IChunkLoader;
import net.minestom.server.instance.InstanceContainer;
import net.minestom.server.registry.DynamicRegistry;
import net.minestom.server.world.DimensionType;

import ru.ixsavio.msb3.api.world.factory.AnvilWorldFactory;
import ru.ixsavio.msb3.api.world.factory.CustomChunkLoaderWorldFactory;
import ru.ixsavio.msb3.api.world.factory.PreloadedAnvilWorldFactory;

@Log4j2
public abstract class WorldFactory {

    /**
     * supplyAsync without an executor runs on the common ForkJoin pool. If loadWorld throws, the
     * future completes exceptionally and the log step is skipped.
     */
    public final CompletableFuture<World> createWorld() {
        return CompletableFuture
                .supplyAsync(this::loadWorld)
                .thenApply(world -> {
                    log.info("Created world {} ({})", world.getInstance().getUuid(), world.getInstance().getChunkLoader().getClass().getSimpleName());
                    return world;
                });
    }

    /**
     * Runs loadWorld on the calling thread; its exceptions reach the caller.
     */
    public final World createWorldSync() {
        final var world = loadWorld();
        log.info("Created new world {} ({})", world.getInstance().getUuid(), world.getInstance().getChunkLoader().getClass().getSimpleName());
        return world;
    }

    /**
     * Gives subclasses in other packages access to the package-private World constructor.
     */
    protected final World createWorld(InstanceContainer instance) {
        return new World(instance);
    }

    protected abstract World loadWorld();

    public static WorldFactory anvil(File worldDir) {
        return new AnvilWorldFactory(worldDir);
    }

    /**
     * Returns the concrete type so callers can invoke load() before creating worlds.
     */
    public static PreloadedAnvilWorldFactory preloadedAnvil(File worldDir) {
        return new PreloadedAnvilWorldFactory(worldDir);
    }

    /**
     * Uses the overworld dimension type.
     */
    public static WorldFactory custom(IChunkLoader chunkLoader) {
        return new CustomChunkLoaderWorldFactory(chunkLoader);
    }

    public static WorldFactory custom(DynamicRegistry.Key<DimensionType> dimensionType, IChunkLoader chunkLoader) {
        return new CustomChunkLoaderWorldFactory(dimensionType, chunkLoader);
    }
}
