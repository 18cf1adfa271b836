package ru.ixsavio.msb3;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.minestom.server.MinecraftServer;
import net.minestom.server.entity.GameMode;

import ru.ixsavio.msb3.api.boot.ServerBootstrap;
import ru.ixsavio.msb3.api.boot.ServerInitializer;
import ru.ixsavio.msb3.api.module.FlatWorldModule;
import ru.ixsavio.msb3.api.player.MsbPlayer;

import stubs.client.MinecraftClient;

/**
 * Starts the server in the test JVM the way the program does (once per JVM: surefire forks one per test class)
 * and connects the Minecraft client stand-in over loopback.
 */
public final class TestServer {

    /**
     * Every helper connects to this port, so the server and the clients must read the same
     * msb3.test.port value.
     */
    public static final int PORT = Integer.getInteger("msb3.test.port", 25565);
    public static final Duration TIMEOUT = Duration.ofSeconds(15);

    private TestServer() {}

    /**
     * A server's own initializer with the flat world of DefaultBootstrap
     */
    public static class FlatWorld extends ServerInitializer {

        @Override
        public void onDefaultModulesLoaded() {
            FlatWorldModule.init(GameMode.CREATIVE);
        }
    }

    public static void start(ServerInitializer initializer) {
        ServerBootstrap.start("127.0.0.1", PORT, initializer);
    }

    public static void start() {
        start(new FlatWorld());
    }

    /**
     * Connects a client and waits until its player has spawned (the navigator boss bar is shown on first spawn)
     */
    public static MinecraftClient join(String name) {
        try {
            var client = MinecraftClient.connect("127.0.0.1", PORT, name);
            // Returns only after the BOSSBAR line, so player(name) no longer sees null. A client
            // that never spawns fails after TIMEOUT.
            client.awaitLine("BOSSBAR", TIMEOUT);
            return client;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Waits until the server's state meets the condition
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // nanoTime is monotonic. The condition is checked first, so one that already holds returns
        // at once without sleeping.
        long deadline = System.nanoTime() + TIMEOUT.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > deadline) throw new AssertionError("Condition not met within " + TIMEOUT);
            Thread.sleep(20);
        }
    }

    public static MsbPlayer player(String name) {
        // Null when nobody of that name is online. The cast relies on the server creating
        // MsbPlayer instances.
        return (MsbPlayer) MinecraftServer.getConnectionManager().getOnlinePlayerByUsername(name);
    }
}
