package ru.ixsavio.msb3.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.key.Key;
import net.minestom.server.MinecraftServer;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.Entity;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.PlayerSkin;
import net.minestom.server.event.player.PlayerPacketOutEvent;
import net.minestom.server.network.packet.server.play.SoundEffectPacket;
import net.minestom.server.sound.SoundEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.debug.DebugMessage;
import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.scheduler.Scheduler;
import ru.ixsavio.msb3.api.skin.SkinStorage;

import stubs.client.MinecraftClient;

import team.unnamed.creative.base.Writable;

/**
 * Skin storage, the schedulers and debug chat messages
 */
class ServicesTest {

    /**
     * Appended from server threads while the test thread reads it, hence the copy-on-write list.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static MinecraftClient alice, bob;
    private static MsbPlayer player;

    @BeforeAll
    static void start() {
        // Each entry is "LEVEL message", e.g. "WARN Detected duplicate skin key: test:saved", and
        // tests match it exactly.
        var appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                LOG.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
            }
        };
        // An appender that is not started drops events. It is attached before the server starts,
        // so start-up logging is captured too.
        appender.start();
        ((Logger) LogManager.getRootLogger()).addAppender(appender);
        TestServer.start();
        alice = TestServer.join("Alice");
        bob = TestServer.join("Bob");
        // Alice is the one checked directly; Bob only shows that broadcasts reach every player.
        player = TestServer.player("Alice");
    }

    @AfterAll
    static void leave() {
        alice.close();
        bob.close();
    }

    @Test
    void skinSavedToFileLoadsBackAndUnknownKeyFallsBackToDefault() throws IOException {
        var skin = new PlayerSkin("dGV4dHVyZQ==", "c2lnbmF0dXJl");
        var file = Files.createTempFile("skin", ".msb3skin").toFile();
        file.deleteOnExit();
        SkinStorage.saveSkinToFile(skin, file);
        var key = Key.key("test", "saved");
        SkinStorage.loadSkin(key, Writable.file(file));
        assertEquals(skin, SkinStorage.getSkin(key));

        // Loading an existing key again logs a warning and the new skin replaces the old one.
        SkinStorage.loadSkin(key, Writable.stringUtf8("{\"texture\": \"b3RoZXI=\", \"signature\": \"\"}"));
        assertTrue(LOG.contains("WARN Detected duplicate skin key: test:saved"), LOG::toString);
        assertEquals("b3RoZXI=", SkinStorage.getSkin(key).textures());

        // An unknown key yields the default skin rather than null.
        assertEquals("eyJwcm9maWxlTmFtZSI6Im1zYjMiLCJ0ZXh0dXJlcyI6e319", SkinStorage.getSkin(Key.key("test", "unknown")).textures());
    }

    @Test
    void everySchedulerRunsDelayedAndRepeatingTasks() throws InterruptedException {
        var entity = new Entity(EntityType.ARMOR_STAND);
        entity.setInstance(player.getInstance(), new Pos(1, 11, 1)).join();
        // Every kind of scheduler must run the delayed task exactly once and repeat at least three
        // times within TIMEOUT.
        for (var scheduler : List.of(Scheduler.ofPlayer(player), Scheduler.ofEntity(entity),
                Scheduler.ofInstance(player.getInstance()), Scheduler.global(), Scheduler.create())) {
            var delayed = new AtomicInteger();
            var repeated = new AtomicInteger();
            scheduler.delayedTask(delayed::incrementAndGet, Duration.ofMillis(50));
            var task = scheduler.repeatingTask(repeated::incrementAndGet, Duration.ofMillis(50));
            TestServer.await(() -> delayed.get() == 1 && repeated.get() >= 3);
            // Cancelled so it stops incrementing before the next scheduler's check.
            task.cancel();
        }
        entity.remove();
    }

    @Test
    void throwingTaskIsLoggedAndKeepsRepeating() throws InterruptedException {
        var runs = new AtomicInteger();
        // The task throws a checked exception. The scheduler must log it at ERROR and still run it
        // again.
        var task = Scheduler.global().repeatingTask(() -> {
            runs.incrementAndGet();
            throw new IOException("task failed");
        }, Duration.ofMillis(50));
        TestServer.await(() -> runs.get() >= 3);
        task.cancel();
        assertTrue(LOG.contains("ERROR task failed"), LOG::toString);
    }

    @Test
    void debugMessagesReachPlayers() throws InterruptedException {
        var sounds = new CopyOnWriteArrayList<SoundEvent>();
        MinecraftServer.getGlobalEventHandler().addListener(PlayerPacketOutEvent.class, event -> {
            // Only Alice's sound packets count. The listener stays registered for the rest of the
            // JVM.
            if (event.getPacket() instanceof SoundEffectPacket packet && event.getPlayer() == player) sounds.add(packet.soundEvent());
        });

        DebugMessage.send(player, "hello");
        alice.awaitLine("CHAT: [DEBUG] hello", TestServer.TIMEOUT);
        DebugMessage.sendError(player, "oops");
        alice.awaitLine("CHAT: [DEBUG] Error: oops", TestServer.TIMEOUT);
        // sendError also plays this sound to the player, besides the chat line.
        TestServer.await(() -> sounds.contains(SoundEvent.BLOCK_NOTE_BLOCK_BIT));

        DebugMessage.broadcast("to all");
        DebugMessage.broadcastError("all failed");
        // Lines are awaited in send order for each client.
        for (var client : List.of(alice, bob)) {
            client.awaitLine("CHAT: [DEBUG] to all", TestServer.TIMEOUT);
            client.awaitLine("CHAT: [DEBUG] Error: all failed", TestServer.TIMEOUT);
        }
    }
}
