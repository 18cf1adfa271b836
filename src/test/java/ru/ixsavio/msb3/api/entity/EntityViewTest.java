/*
 * Two clients, Viewer and Other, join one shared server for the whole class. Each test spawns
 * entities in the players' instance and checks who sees them, through the SPAWN lines each client
 * logs and through isViewer on the server. Debug renderer entities are visible only to a player
 * who showed their layer with /debug_render. A PlayerViewerRule added to a player hides the
 * entities it rejects until it is removed. A LookCloseGoal turns a creature toward the nearest
 * player in range while enabled. Tests remove what they spawn so later tests start from the same
 * entity set.
 */
package ru.ixsavio.msb3.api.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.coordinate.Vec;
import net.minestom.server.entity.Entity;
import net.minestom.server.entity.EntityCreature;
import net.minestom.server.entity.EntityType;
import net.minestom.server.instance.block.Block;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.entity.debug.DebugCollider;
import ru.ixsavio.msb3.api.entity.debug.DebugHologram;
import ru.ixsavio.msb3.api.entity.debug.DebugLine;
import ru.ixsavio.msb3.api.entity.debug.DebugMarker;
import ru.ixsavio.msb3.api.entity.debug.DebugRendererEntity;
import ru.ixsavio.msb3.api.entity.goal.LookCloseGoal;
import ru.ixsavio.msb3.api.entity.rule.PlayerViewerRule;
import ru.ixsavio.msb3.api.player.MsbPlayer;

import stubs.client.MinecraftClient;

/**
 * Who sees which entity (debug render layers, a player's view rules) and the look-close goal of a creature
 */
class EntityViewTest {

    /**
     * Shared by all tests and closed in leave.
     */
    private static MinecraftClient viewer, other;
    private static MsbPlayer viewerPlayer, otherPlayer;

    @BeforeAll
    static void start() {
        TestServer.start();
        viewer = TestServer.join("Viewer");
        other = TestServer.join("Other");
        viewerPlayer = TestServer.player("Viewer");
        otherPlayer = TestServer.player("Other");
    }

    @AfterAll
    static void leave() {
        viewer.close();
        other.close();
    }

    @Test
    void debugRenderersAreSeenOnlyOnTheirShownLayer() {
        var instance = viewerPlayer.getInstance();
        var text = Component.text("debug");
        var marker = new DebugMarker("lines", Block.GOLD_BLOCK, text);
        marker.setInstance(instance, new Pos(2, 12, 2)).join();
        // A collider of size 1 by 2 by 1 at (4, 12, 4); its first nested entity is the hologram
        // checked below.
        var collider = new DebugCollider("lines", Block.GLASS, new Vec(1, 2, 1), text);
        collider.setInstance(instance, new Pos(4, 12, 4)).join();
        // A hologram on the paths layer, which nobody shows, so it must stay hidden.
        var foreign = new DebugHologram("paths", text);
        foreign.setInstance(instance, new Pos(3, 12, 3)).join();

        viewer.send("/debug_render show lines");
        viewer.awaitLine("CHAT: Debug layer 'lines' was showed for you", TestServer.TIMEOUT);
        // Spawned after the layer is shown, so showing must also reach entities created later.
        var line = DebugLine.spawn(instance, new Pos(1, 12, 1), new Pos(1, 14, 1), Block.STONE, "lines");

        List<Entity> shown = new ArrayList<>(List.of(marker, collider, line));
        shown.addAll(marker.getNestedEntities());
        shown.addAll(collider.getNestedEntities());
        // Every shown entity and nested part must spawn on the viewer's client; the trailing space
        // stops id 12 from matching a line for id 123.
        for (var entity : shown) viewer.awaitLine("SPAWN " + entity.getEntityId() + " ", TestServer.TIMEOUT);
        var hologram = (DebugRendererEntity) collider.getNestedEntities().getFirst();
        // The hologram's position is the collider's (4, 12, 4) plus half its 1 by 2 by 1 size,
        // (0.5, 1, 0.5).
        viewer.awaitLine("SPAWN " + hologram.getEntityId() + " minecraft:text_display 4.50 13.00 4.50", TestServer.TIMEOUT);
        assertFalse(foreign.isViewer(viewerPlayer));
        // Other never showed the layer, so it sees none of them.
        for (var entity : shown) assertFalse(entity.isViewer(otherPlayer));

        viewer.send("/debug_render hide lines");
        viewer.awaitLine("CHAT: Debug layer 'lines' was hidden for you", TestServer.TIMEOUT);
        for (var entity : shown) assertFalse(entity.isViewer(viewerPlayer));

        marker.remove();
        // Removing the marker removes its nested entities too.
        assertTrue(marker.getNestedEntities().getFirst().isRemoved());
        collider.remove();
        line.remove();
        foreign.remove();
    }

    @Test
    void viewRuleHidesRefusedEntitiesUntilRemoved() {
        var hidden = new Entity(EntityType.ARMOR_STAND);
        // Both stands are placed before the rule exists, so the rule must also take away an entity
        // already seen.
        hidden.setInstance(otherPlayer.getInstance(), new Pos(-3, 11, -3)).join();
        var kept = new Entity(EntityType.ARMOR_STAND);
        kept.setInstance(otherPlayer.getInstance(), new Pos(-4, 11, -4)).join();
        var spawnLine = "SPAWN " + hidden.getEntityId() + " minecraft:armor_stand";
        other.awaitLine(spawnLine, TestServer.TIMEOUT);
        // Clearing after the first spawn makes the later spawn a new line to wait for.
        other.clearLines();
        // Accepts every entity except hidden.
        PlayerViewerRule rule = entity -> entity != hidden;
        otherPlayer.appendViewRule(rule);
        assertFalse(hidden.isViewer(otherPlayer));
        assertTrue(kept.isViewer(otherPlayer));

        otherPlayer.removeViewRule(rule);
        // Removing the rule shows hidden again, which the client logs as a new spawn of the same
        // id.
        other.awaitLine(spawnLine, TestServer.TIMEOUT);
        hidden.remove();
        kept.remove();
    }

    @Test
    void lookCloseGoalFacesNearestPlayerWhileEnabled() throws InterruptedException {
        var creature = new EntityCreature(EntityType.VILLAGER);
        // Villager at (20, 11, 20) with yaw 180, the facing it must come back to.
        creature.setInstance(viewerPlayer.getInstance(), new Pos(20, 11, 20, 180, 0)).join();
        var goal = new LookCloseGoal(creature);
        creature.addAIGroup(List.of(goal), List.of());
        goal.setEnabled(true);

        viewer.send("move 23 11 20");
        other.send("move 20 11 25");
        // Viewer is 3 blocks along positive x and Other 5 along positive z, so Viewer is nearer;
        // yaw -90 faces positive x.
        awaitYaw(creature, -90); // the nearer one, to the east
        viewer.send("move 40 11 20");
        other.send("move 20 11 40");
        // Both players are 20 blocks away, so the creature returns to yaw 180.
        awaitYaw(creature, 180); // nobody within 7 blocks
        other.send("move 20 11 25");
        // Other, 5 blocks along positive z, is in range again; yaw 0 faces positive z.
        awaitYaw(creature, 0);
        goal.setEnabled(false);
        // Disabled while Other is still in range, the creature returns to its starting yaw.
        awaitYaw(creature, 180);
        creature.remove();
    }

    private static void awaitYaw(EntityCreature creature, float yaw) throws InterruptedException {
        long deadline = System.currentTimeMillis() + TestServer.TIMEOUT.toMillis();
        // Wraps the difference into -180 to 180 before comparing, so equal facings match: yaw -90
        // against 270 gives (-360 % 360 + 540) % 360 - 180 = 0.
        while (Math.abs(((creature.getPosition().yaw() - yaw) % 360 + 540) % 360 - 180) >= 1) {
            assertTrue(System.currentTimeMillis() < deadline, "yaw " + creature.getPosition().yaw() + " not " + yaw);
            // Checks every 20 ms until the facing is within one degree or TIMEOUT has passed.
            Thread.sleep(20);
        }
    }
}
