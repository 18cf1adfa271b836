/*
 * Sends every player into one shared world with a fixed game mode and spawn point. The
 * one-argument init registers a full-bright dimension and builds a flat world whose chunks are
 * generated in memory and never saved, then passes it to the three-argument init. That method
 * stores the world for the static getter and sets the spawning instance during player
 * configuration. Only the first call to the three-argument init has any effect.
 */
package ru.ixsavio.msb3.api.module;

import lombok.Getter;

import net.minestom.server.MinecraftServer;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.GameMode;
import net.minestom.server.event.player.AsyncPlayerConfigurationEvent;
import net.minestom.server.instance.Chunk;
import net.minestom.server.instance.DynamicChunk;
import net.minestom.server.instance.IChunkLoader;
import net.minestom.server.instance.Instance;
import net.minestom.server.instance.block.Block;
import net.minestom.server.world.DimensionType;

import org.jetbrains.annotations.NotNull;

import ru.ixsavio.msb3.api.world.World;
import ru.ixsavio.msb3.api.world.WorldFactory;

public class FlatWorldModule {

    /**
     * Checked and set only inside the synchronized init, so later calls neither replace the stored
     * world nor add a second listener.
     */
    private static boolean used = false;

    @Getter
    private static World world;

    private FlatWorldModule() {
    }

    public static void init(GameMode gameMode) {
        // Ambient light of 2.0 in the registered dimension type lights the world fully without
        // light sources.
        var brightFullDimension = MinecraftServer.getDimensionTypeRegistry().register(
                "msb3:full_bright",
                DimensionType.builder()
                        .ambientLight(2.0f)
                        .build()
        );

        var factory = WorldFactory.custom(brightFullDimension, new IChunkLoader() {
            @Override
            public @NotNull Chunk loadChunk(@NotNull Instance instance, int chunkX, int chunkZ) {
                var chunk = new DynamicChunk(instance, chunkX, chunkZ);

                // Fills the columns of every chunk identically: bedrock at y 0, stone at 1 to 6,
                // dirt at 7 to 9, and grass at 10, with air above.
                for (int x = 0; x < Chunk.CHUNK_SIZE_X; x++) {
                    for (int z = 0; z < Chunk.CHUNK_SIZE_Z; z++) {
                        for (int y = 0; y <= 10; y++) {
                            final Block block = switch (y) {
                                case 0 -> Block.BEDROCK;
                                case 7, 8, 9 -> Block.DIRT;
                                case 10 -> Block.GRASS_BLOCK;
                                default -> Block.STONE;
                            };

                            chunk.setBlock(x, y, z, block);
                        }
                    }
                }

                return chunk;
            }

            // Saving does nothing, so any block changes are lost and chunks are regenerated from
            // the layers above whenever they load again.
            @Override
            public void saveChunk(@NotNull Chunk chunk) {
            }
        });

        // The world is created synchronously, so it exists before the listener can hand its
        // instance to a player. Spawning at y 11 puts players on top of the grass layer.
        init(gameMode, factory.createWorldSync(), new Pos(0.0d, 11.0d, 0.0d));
    }

    public static synchronized void init(GameMode gameMode, World world, Pos spawnPos) {
        if (used) {
            return;
        }
        used = true;
        FlatWorldModule.world = world;

        MinecraftServer.getGlobalEventHandler()
                .addListener(AsyncPlayerConfigurationEvent.class, event -> {

                    var player = event.getPlayer();
                    player.setRespawnPoint(spawnPos);
                    player.setGameMode(gameMode);

                    // Every player is placed in the same instance; unlike DefaultWorldModule,
                    // there is no per-player world.
                    event.setSpawningInstance(world.getInstance());
                });
    }
}
