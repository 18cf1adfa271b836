package ru.ixsavio.msb3.api.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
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

    // Holds players in the loading world until completed
    private static final CompletableFuture<Void> WORLDS_READY = new CompletableFuture<>();
    private static final BlockingQueue<Instance> UNREGISTERED = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() {
        TestServer.start(new ServerInitializer() {
            @Override
            public void onDefaultModulesLoaded() {
                DefaultWorldModule.init(WorldTest.writeAnvilWorld(), GameMode.ADVENTURE, () -> WORLDS_READY.thenApply(v -> new Pos(8, 6, 8)).join(), true);
                MinecraftServer.getGlobalEventHandler().addListener(InstanceUnregisterEvent.class, event -> UNREGISTERED.add(event.getInstance()));
            }
        });
    }

    @Test
    void joiningPlayersWaitThenGetWorldsOfTheirOwnThatUnloadWhenTheyLeave() throws Exception {
        try (var alice = TestServer.join("Alice"); var bob = TestServer.join("Bob")) {
            var loading = TestServer.player("Alice").getInstance();
            alice.clearLines();
            alice.send("move 5 60 5");
            alice.awaitLine("POSITION 0.00 60.00 0.00", TestServer.TIMEOUT);
            assertEquals(new Pos(0, 60, 0), TestServer.player("Alice").getPosition().withView(0, 0));

            WORLDS_READY.complete(null);
            alice.awaitLine("POSITION 8.00 6.00 8.00", TestServer.TIMEOUT);
            bob.awaitLine("POSITION 8.00 6.00 8.00", TestServer.TIMEOUT);
            var aliceWorld = TestServer.player("Alice").getInstance();
            var bobWorld = TestServer.player("Bob").getInstance();
            assertNotSame(loading, aliceWorld);
            assertNotSame(aliceWorld, bobWorld);
            assertEquals(Block.STONE, bobWorld.getBlock(1, 5, 1));
            assertEquals(GameMode.ADVENTURE, TestServer.player("Bob").getGameMode());

            alice.close();
            assertSame(aliceWorld, UNREGISTERED.poll(15, TimeUnit.SECONDS));
            assertTrue(bobWorld.isRegistered());
            bob.close();
            assertSame(bobWorld, UNREGISTERED.poll(15, TimeUnit.SECONDS));
        }
    }
}
