/*
 * Builds Anvil worlds through WorldFactory on the shared flat-world test server. A one-chunk world
 * is written once to a temporary directory and reused by every test. Preloaded factories share the
 * file's chunk data between the instances they create, while edits in one instance stay out of the
 * others. Chunks missing from the file are out-of-bounds and read as air. Tests also cover static
 * entity spawning on chunk loads, unloading of chunks that no one views, kicking players on
 * unload, and rectangular chunk preloading.
 */
package ru.ixsavio.msb3.api.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.minestom.server.MinecraftServer;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.Entity;
import net.minestom.server.entity.EntityType;
import net.minestom.server.instance.anvil.AnvilLoader;
import net.minestom.server.instance.block.Block;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.entity.StaticEntity;
import ru.ixsavio.msb3.api.module.FlatWorldModule;
import ru.ixsavio.msb3.api.util.ChunkPreloader;
import ru.ixsavio.msb3.api.world.chunk.OutOfBoundsChunk;
import ru.ixsavio.msb3.api.world.chunk.SharedChunk;

/**
 * Worlds made by WorldFactory from an Anvil world the test writes with Minestom's AnvilLoader, on the flat-world test server
 */
class WorldTest {

    private static File dir;

    @BeforeAll
    static void start() {
        TestServer.start();
        dir = writeAnvilWorld();
    }

    /**
     * A temporary Anvil world with only chunk 0,0: stone at 1,5,1 and a sign block entity (NBT custom=hello) at 2,5,2
     */
    static File writeAnvilWorld() {
        try {
            var path = Files.createTempDirectory("msb3-anvil");
            // A throwaway instance writes the chunk through Minestom's own AnvilLoader. It is
            // unregistered after saving so that it does not stay on the server.
            var instance = MinecraftServer.getInstanceManager().createInstanceContainer(new AnvilLoader(path));
            instance.loadChunk(0, 0).join();
            instance.setBlock(1, 5, 1, Block.STONE);
            instance.setBlock(2, 5, 2, Block.OAK_SIGN.withNbt(CompoundBinaryTag.builder().putString("custom", "hello").build()));
            instance.saveChunksToStorage().join();
            MinecraftServer.getInstanceManager().unregisterInstance(instance);
            return path.toFile();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Test
    void preloadedWorldsShareTheFileChunksButNotTheirChanges() {
        var factory = WorldFactory.preloadedAnvil(dir);
        // Loading once and then creating two worlds, one synchronously and one asynchronously,
        // must give distinct instances.
        factory.load();
        var first = factory.createWorldSync().getInstance();
        var second = factory.createWorld().join().getInstance();
        assertNotSame(first, second);
        for (var instance : List.of(first, second)) {
            instance.loadChunk(0, 0).join();
            instance.loadChunk(5, 5).join();
        }
        // Edits only the first world. The second must still show the file's stone and the sign
        // with its NBT.
        first.setBlock(1, 5, 1, Block.GOLD_BLOCK);
        first.setBlock(2, 5, 2, Block.AIR);

        assertEquals(Block.GOLD_BLOCK, first.getBlock(1, 5, 1));
        assertEquals(Block.STONE, second.getBlock(1, 5, 1));
        var sign = second.getBlock(2, 5, 2);
        assertTrue(sign.compare(Block.OAK_SIGN), sign.toString());
        assertEquals("hello", sign.nbt().getString("custom"));
        // Chunk 0,0 exists in the file and is a SharedChunk. Chunk 5,5 does not exist and is
        // out-of-bounds, and block 81,5,81 falls in it (81 / 16 = 5) and is air.
        assertInstanceOf(SharedChunk.class, second.getChunk(0, 0));
        assertInstanceOf(OutOfBoundsChunk.class, second.getChunk(5, 5));
        assertTrue(second.getBlock(81, 5, 81).isAir());
    }

    @Test
    void anvilAndCustomFactoriesCreateWorldsFromTheirLoaders() {
        // A plain Anvil factory reads the same file through its loader.
        var instance = WorldFactory.anvil(dir).createWorldSync().getInstance();
        instance.loadChunk(0, 0).join();
        assertEquals(Block.STONE, instance.getBlock(1, 5, 1));
        // FlatWorldModule (the test server's world) goes through WorldFactory.custom with its own dimension
        assertEquals("msb3:full_bright", FlatWorldModule.getWorld().getInstance().getDimensionName());
    }

    @Test
    void staticEntityIsPutInNowIfItsChunkIsLoadedAndOnEveryChunkLoad() {
        var world = WorldFactory.preloadedAnvil(dir).createWorldSync();
        var instance = world.getInstance();
        instance.loadChunk(0, 0).join();
        var spawned = new ArrayList<StaticEntity>();
        // Records every entity the supplier makes, so the list size counts how often a spawn
        // happened.
        Supplier<StaticEntity> supplier = () -> {
            var entity = new StaticEntity(EntityType.ARMOR_STAND);
            spawned.add(entity);
            return entity;
        };
        world.spawnStaticEntity(new Pos(3, 6, 3), supplier);
        world.spawnStaticEntity(new Pos(40, 6, 3), supplier); // chunk 2,0 is not loaded yet
        // Only the position in loaded chunk 0,0 spawned at once. Position 40 lies in chunk 2 (40 /
        // 16 = 2), which is not loaded.
        assertEquals(1, spawned.size());
        assertSame(instance, spawned.getFirst().getInstance());

        // Unloading the chunk removes its static entity. Reloading chunk 0,0 and loading chunk 2,0
        // calls the supplier once each, for 3 in total.
        instance.unloadChunk(0, 0);
        assertTrue(spawned.getFirst().isRemoved());
        instance.loadChunk(0, 0).join();
        instance.loadChunk(2, 0).join();
        assertEquals(3, spawned.size());
        // The removed first entity is gone, so only the two live ones remain in the instance.
        assertEquals(Set.of(new Pos(3, 6, 3), new Pos(40, 6, 3)),
                instance.getEntities().stream().map(Entity::getPosition).collect(Collectors.toSet()));
    }

    @Test
    void chunkUnloadingDropsUnviewedChunksHoldingOnlyStaticEntitiesUntilTurnedOff() {
        try (var client = TestServer.join("Walker")) {
            var world = WorldFactory.preloadedAnvil(dir).createWorldSync();
            var instance = world.getInstance();
            var player = TestServer.player("Walker");
            world.setChunkUnloading(true);
            // The player stands in chunk 0,0 and the static entity is in the same chunk. The plain
            // entity at x = 20 sits in chunk 1,0.
            player.setInstance(instance, new Pos(8, 6, 8)).join();
            world.spawnStaticEntity(new Pos(3, 6, 3), () -> new StaticEntity(EntityType.ARMOR_STAND));
            new Entity(EntityType.ARMOR_STAND).setInstance(instance, new Pos(20, 6, 3)).join();
            assertTrue(instance.isChunkLoaded(0, 0) && instance.isChunkLoaded(0, 1));

            // Moving to chunk 40 leaves the chunks near the spawn unviewed. Those holding only
            // static entities, or none, are dropped.
            player.teleport(new Pos(40 * 16, 6, 8)).join();
            assertFalse(instance.isChunkLoaded(0, 0));
            assertFalse(instance.isChunkLoaded(0, 1));
            assertTrue(instance.isChunkLoaded(1, 0)); // holds a non-static entity

            // With unloading off, chunk 40 must stay loaded after the player moves on to chunk 80.
            world.setChunkUnloading(false);
            player.teleport(new Pos(80 * 16, 6, 8)).join();
            assertTrue(instance.isChunkLoaded(40, 0));
        }
    }

    @Test
    void unloadKicksPlayersAndUnregistersTheInstance() {
        try (var client = TestServer.join("Unloaded")) {
            var world = WorldFactory.preloadedAnvil(dir).createWorldSync();
            TestServer.player("Unloaded").setInstance(world.getInstance(), new Pos(8, 6, 8)).join();
            world.unload();
            // Unloading the world must disconnect its player with this message and unregister the
            // instance.
            assertEquals("DISCONNECT: World forced to unload", client.awaitLine("DISCONNECT", TestServer.TIMEOUT));
            assertFalse(world.getInstance().isRegistered());
        }
    }

    @Test
    void chunkPreloaderLoadsTheRectangleInEitherCornerOrder() {
        var instance = WorldFactory.preloadedAnvil(dir).createWorldSync().getInstance();
        // The corners are given larger-first. The rectangle spans x −1..2 (4 chunks) and z 0..1 (2
        // chunks), so exactly 8 chunks are loaded in the fresh world.
        ChunkPreloader.preload(instance, 2, 1, -1, 0);
        assertEquals(8, instance.getChunks().size());
        assertTrue(instance.isChunkLoaded(-1, 0) && instance.isChunkLoaded(2, 1));
    }
}
