/*
 * Drives the debug commands through chat: MinecraftClient sends each command and the test waits
 * for the exact chat line it should produce. Where the reply alone proves too little, the test
 * then checks server-side state on the MsbPlayer. One client joins once for the whole class and
 * every test shares it, so the line buffer is cleared before each test and before each command.
 * That way an await only sees output that arrived after the clear. Tests also leave behind shared
 * state for later ones: game mode, registered scripts, given quests and spawned NPCs.
 */
package ru.ixsavio.msb3.api.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.EntityCreature;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.GameMode;
import net.minestom.server.entity.Player;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.boot.DefaultBootstrap;
import ru.ixsavio.msb3.api.entity.NPC;
import ru.ixsavio.msb3.api.event.NPCClickEvent;
import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.player.defaults.PlayerQuestContext;
import ru.ixsavio.msb3.api.script.ContinuousScript;
import ru.ixsavio.msb3.api.script.ScriptRegistry;
import ru.ixsavio.msb3.api.script.ScriptService;
import ru.ixsavio.msb3.api.util.Params;

import stubs.client.MinecraftClient;

/**
 * The in-game debug commands of DefaultBootstrap with MSB3_DEBUG=true, typed in the client stand-in
 */
class DebugCommandsTest {

    /**
     * Shared by all tests; opened in join and closed only in leave.
     */
    private static MinecraftClient client;
    private static MsbPlayer player;

    @BeforeAll
    static void join() {
        // Starts the server, whose debug commands are expected here because MSB3_DEBUG is true for
        // this run.
        DefaultBootstrap.main(new String[0]);
        client = TestServer.join("Debugger");
        // The server-side player is looked up by the same username the client joined with, so the
        // two names must match.
        player = TestServer.player("Debugger");
    }

    @AfterAll
    static void leave() {
        client.close();
    }

    @BeforeEach
    void clear() {
        // Drops lines left by the join or an earlier test so they cannot satisfy this test's
        // awaits.
        client.clearLines();
    }

    /**
     * Sends one chat command and returns the line that matches expected, failing once
     * TestServer.TIMEOUT passes; clearing first stops a matching line from an earlier command,
     * such as the previous /pos, from answering this one.
     */
    private String command(String command, String expected) {
        client.clearLines();
        client.send(command);
        return client.awaitLine(expected, TestServer.TIMEOUT);
    }

    @Test
    void posTpAndGamemode() throws InterruptedException {
        // The numbered prefix in the reply goes up with each call, so the second /pos must answer
        // 2) rather than repeat 1).
        command("/pos", "CHAT: 1) Pos: new Pos(");
        command("/pos", "CHAT: 2) Pos: new Pos(");

        // The tilde keeps the current z, so from any z the player ends at (3, 12, z).
        command("/tp 3 12 ~", "CHAT: Выбили телепортирован");
        // withView(0, 0) drops yaw and pitch, so only coordinates are compared with the Pos built
        // here.
        assertEquals(new Pos(3, 12, player.getPosition().z()), player.getPosition().withView(0, 0));

        // No reply line is awaited for a valid mode, so the test polls the server-side game mode
        // instead.
        client.send("/gm survival");
        TestServer.await(() -> player.getGameMode() == GameMode.SURVIVAL);
        // Minestom a1d1920a04 never calls argument callbacks: an invalid mode reaches the red usage line
        command("/gm nonsense", "CHAT: Использование: /gm <gamemode>");
        // The rejected argument leaves the survival mode set just before in place.
        assertEquals(GameMode.SURVIVAL, player.getGameMode());
    }

    @Test
    void debugRenderLayers() {
        command("/debug_render show lines", "CHAT: Debug layer 'lines' was showed for you");
        command("/debug_render hide lines", "CHAT: Debug layer 'lines' was hidden for you");
        // An unknown action answers with the command's help header and changes no layer.
        command("/debug_render bogus x", "CHAT: Debug Render commands:");
    }

    @Test
    void scripts() {
        // The count 2 means exactly hello_world and test_actor are registered at this point,
        // before this test registers its own script.
        var registered = command("/script registered", "CHAT: Registered scripts(2): ");
        assertTrue(registered.contains("hello_world") && registered.contains("test_actor"), registered);
        command("/script start hello_world", "CHAT: Hello World!");
        // An unknown id is refused with a chat line instead of starting anything.
        command("/script start nope", "CHAT: Script 'nope' is not registered");

        // Completed by end(), so the test can check that stopping by command ran the script's end
        // with this player.
        var ended = new CompletableFuture<MsbPlayer>();
        var script = new ContinuousScript("ticking") {
            @Override
            public void start(MsbPlayer player, Params parameters) {}

            @Override
            public void end(MsbPlayer player) {
                ended.complete(player);
            }
        };
        // The supplier hands back this one instance, the same object later compared by assertSame.
        ScriptRegistry.register(() -> script);
        var service = ScriptService.ofPlayer(player);
        // Started through the player's service directly rather than by command; the service must
        // then find it by the id passed to the constructor.
        service.start(script);
        assertSame(script, service.findScript("ticking").orElseThrow());
        command("/script active", "CHAT: Active continuous scripts(1): ticking");
        command("/script stop ticking", "CHAT: [DEBUG] Script 'ticking' stopped");
        // getNow(null) does not wait, so end must already have run by the time the stop reply was
        // seen.
        assertSame(player, ended.getNow(null));
        assertTrue(service.getActiveScripts().isEmpty());
        // A second stop of the same id finds no active script.
        command("/script stop ticking", "CHAT: Active script 'ticking' not found");
        // Stopping through the service after the script has already stopped produces its own debug
        // line; it is awaited without a clear, and the earlier lines still in the buffer do not
        // match it.
        service.stop(script);
        client.awaitLine("CHAT: [DEBUG] Script 'ticking' not started", TestServer.TIMEOUT);
    }

    @Test
    void quests() {
        // Quest state lives in the player's PlayerQuestContext, which the debug_quest subcommands
        // change.
        var quests = PlayerContext.of(player, PlayerQuestContext.class);
        // Four quests, so complete, cancel and fail each take one and q4 stays only received.
        List.of("q1", "q2", "q3", "q4").forEach(quests::giveQuest);

        command("/debug_quest complete q1", "CHAT: Quest q1 completed");
        command("/debug_quest cancel q2", "CHAT: Quest q2 cancelled");
        command("/debug_quest fail q3", "CHAT: Quest q3 failed");
        // After the three changes only q4 is still in the received list.
        command("/debug_quest list", "CHAT: Received quests(1): [q4]");
        // The completed subcommand prints several lines; the failed list is awaited, then the
        // completed and cancelled lines are looked up in the buffer, so they must have arrived no
        // later than it.
        command("/debug_quest completed", "CHAT: Failed quests(1): [q3]");
        assertTrue(client.lines().containsAll(List.of("CHAT: Completed quests(1): [q1]", "CHAT: Cancelled quests(1): [q2]")));
        command("/debug_quest details q1", "CHAT: Quest q1: completed");

        // q9 was never given, so completing it is refused and the completed set stays without it.
        command("/debug_quest complete q9", "CHAT: Quest q9 is not received");
        assertFalse(quests.getCompletedQuests().contains("q9"));
    }

    /**
     * A villager NPC whose click callback completes a future with the click type, letting the test
     * wait for the server to call it.
     */
    static class ClickableNPC extends EntityCreature implements NPC {
        /**
         * A CompletableFuture completes only once, so later clicks do not change the recorded
         * type.
         */
        final CompletableFuture<NPCClickEvent.ClickType> click = new CompletableFuture<>();

        ClickableNPC() {
            super(EntityType.VILLAGER);
        }

        @Override
        public void onClickByPlayer(Player player, NPCClickEvent.ClickType clickType) {
            click.complete(clickType);
        }
    }

    @Test
    void npcClickReachesTheNpc() throws Exception {
        var interacted = new ClickableNPC();
        var attacked = new ClickableNPC();
        // join waits until each NPC is placed, one a block east and one a block south of the
        // player.
        interacted.setInstance(player.getInstance(), player.getPosition().add(1, 0, 0)).join();
        attacked.setInstance(player.getInstance(), player.getPosition().add(0, 0, 1)).join();
        // Only the second NPC's spawn is awaited before the client sends clicks by entity id.
        client.awaitLine("SPAWN " + attacked.getEntityId() + " ", TestServer.TIMEOUT);

        client.send("interact " + interacted.getEntityId());
        client.send("attack " + attacked.getEntityId());
        // Each future waits up to 10 seconds; the two NPCs must get different click types, so
        // interact and attack are not swapped.
        assertEquals(NPCClickEvent.ClickType.INTERACT, interacted.click.get(10, TimeUnit.SECONDS));
        assertEquals(NPCClickEvent.ClickType.ATTACK, attacked.click.get(10, TimeUnit.SECONDS));
    }
}
