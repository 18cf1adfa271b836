package ru.ixsavio.msb3.api.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minestom.server.MinecraftServer;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.GameMode;
import net.minestom.server.event.instance.InstanceUnregisterEvent;
import net.minestom.server.instance.Instance;
import net.minestom.server.instance.block.Block;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.boot.ServerInitializer;
import ru.ixsavio.msb3.api.module.DefaultWorldModule;

/**
 * A server whose initializer uses DefaultWorldModule with a preloaded Anvil world, joined by two client stand-ins
 */
class DefaultWorldModuleTest {

    /**
     * Filled by the unregister listener, which may run on another thread; poll with a timeout
     * waits for each world to go.
     */
    private static final BlockingQueue<Instance> UNREGISTERED = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() {
        TestServer.start(new ServerInitializer() {
            @Override
            public void onDefaultModulesLoaded() {
                DefaultWorldModule.init(WorldTest.writeAnvilWorld(), GameMode.ADVENTURE, new Pos(8, 6, 8), true);
                // Registered here so the listener is in place before any player joins and before
                // any world can be unregistered.
                MinecraftServer.getGlobalEventHandler().addListener(InstanceUnregisterEvent.class, event -> UNREGISTERED.add(event.getInstance()));
            }
        });
    }

    @Test
    void joiningPlayersWaitThenGetWorldsOfTheirOwnThatUnloadWhenTheyLeave() throws Exception {
        try (var alice = TestServer.join("Alice"); var bob = TestServer.join("Bob")) {
            for (var client : List.of(alice, bob)) {
                // Lines keep their order, so once the spawn position has arrived, any earlier
                // position from the loading world is already in the list.
                client.awaitLine("POSITION 8.00 6.00 8.00", TestServer.TIMEOUT);
                var positions = client.lines().stream().filter(line -> line.startsWith("POSITION")).toList();
                assertEquals("POSITION 0.00 60.00 0.00", positions.getFirst()); // the loading world first
            }
            var aliceWorld = TestServer.player("Alice").getInstance();
            var bobWorld = TestServer.player("Bob").getInstance();
            assertNotSame(aliceWorld, bobWorld);
            assertEquals(Block.STONE, bobWorld.getBlock(1, 5, 1));
            assertEquals(GameMode.ADVENTURE, TestServer.player("Bob").getGameMode());

            // Moves are refused in the loading world: the server puts the player back
            var loading = MinecraftServer.getInstanceManager().getInstances().stream()
                    .filter(instance -> instance != aliceWorld && instance != bobWorld).findFirst().orElseThrow();
            TestServer.player("Alice").setInstance(loading, new Pos(0, 60, 0)).join();
            // Waiting for the teleport and then clearing means the line awaited after the move can
            // only be the server's answer to that move.
            alice.awaitLine(line -> line.startsWith("POSITION 0.00 60.00"), TestServer.TIMEOUT);
            alice.clearLines();
            alice.send("move 5 60 5");
            alice.awaitLine("POSITION 0.00 60.00 0.00", TestServer.TIMEOUT);

            alice.close();
            // poll returns null after 15 s, so a world that never unloads fails the assertion
            // instead of hanging the test.
            assertSame(aliceWorld, UNREGISTERED.poll(15, TimeUnit.SECONDS));
            // Only the leaving player's world goes; the other player's world must stay registered
            // until its owner leaves too.
            assertTrue(bobWorld.isRegistered());
            bob.close();
            assertSame(bobWorld, UNREGISTERED.poll(15, TimeUnit.SECONDS));
        }
    }
}
