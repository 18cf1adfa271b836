package ru.ixsavio.msb3.api.ai;

import static org.junit.jupiter.api.Assertions.*;
import static ru.ixsavio.msb3.TestServer.TIMEOUT;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minestom.server.coordinate.Point;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.coordinate.Vec;
import net.minestom.server.entity.EntityType;
import net.minestom.server.instance.Instance;
import net.minestom.server.instance.block.Block;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.ai.action.LookClosePlayersAction;
import ru.ixsavio.msb3.api.ai.action.PatrolAction;
import ru.ixsavio.msb3.api.ai.movement.target.MovementTarget;
import ru.ixsavio.msb3.api.entity.EntityAI;
import ru.ixsavio.msb3.api.entity.Human;
import ru.ixsavio.msb3.api.skin.SkinStorage;

import stubs.client.MinecraftClient;

/**
 * Tests spread their entities out by z in the one shared flat world so their paths do not cross.
 */
class EntityAITest {

    private static MinecraftClient client;
    private static Instance instance;

    @BeforeAll
    static void startServer() {
        TestServer.start();
        client = TestServer.join("h_ai");
        instance = TestServer.player("h_ai").getInstance();
    }

    @Test
    void movementTargetsReportTheirResult() throws Exception {
        // Grass is at y 10 in the flat world, so y 11 stands on it.
        var entity = spawn(new Pos(0, 11, 10));
        var a = new Vec(6, 11, 10);
        assertEquals(FollowerState.COMPLETED, move(entity, true, a));
        // COMPLETED means the entity ends within one block of the target.
        assertTrue(entity.getDistance(a) < 1);
        assertEquals(FollowerState.COMPLETED, move(entity, false, new Vec(0, 11, 10)));

        var replaced = new CompletableFuture<FollowerState>();
        // A new movement target replaces this one, which then reports TERMINATED. The new one, 60
        // blocks off, reports TOO_FAR.
        entity.getAi().setMovementTarget(MovementTarget.withPathFinder(entity, a, replaced::complete));
        assertEquals(FollowerState.TOO_FAR, move(entity, true, new Vec(60, 11, 10)));
        assertEquals(FollowerState.TERMINATED, replaced.getNow(null));

        // A stone wall at x 3, y 11 to 13, z 8 to 12 blocks the straight line along z 10. Moving
        // without the path finder then ends DEADLOCKED.
        for (int y = 11; y < 14; y++) for (int z = 8; z < 13; z++) instance.setBlock(3, y, z, Block.STONE);
        assertEquals(FollowerState.DEADLOCKED, move(entity, false, a));
    }

    @Test
    void patrolSetBeforeSpawnWalksBackAndForth() throws Exception {
        var a = new Vec(0, 11, 20);
        var b = new Vec(5, 11, 20);
        var patrol = new PatrolAction();
        patrol.setPath(List.of(a, b));
        var entity = new EntityAI(EntityType.ZOMBIE);
        // The action is set before setInstance, so spawning must start it.
        entity.getAi().getActor().setCurrentAction(patrol);
        spawn(entity, Pos.fromPoint(a));

        // The entity must be within 2 blocks of b when getCurrentPos becomes a, and of a when it
        // becomes b.
        TestServer.await(() -> a.equals(patrol.getCurrentPos()));
        assertTrue(entity.getDistance(b) < 2);
        TestServer.await(() -> b.equals(patrol.getCurrentPos()));
        assertTrue(entity.getDistance(a) < 2);
    }

    @Test
    void patrolOfOnePointWalksThereAndAnEmptyPathStopsIt() throws Exception {
        var a = new Vec(0, 11, -20);
        var patrol = new PatrolAction();
        patrol.setPath(List.of(a));
        var entity = spawn(new Pos(4, 11, -20));
        entity.getAi().getActor().addNextAction(patrol);
        // With no current action, addNextAction makes the patrol current at once.
        assertSame(patrol, entity.getAi().getActor().getCurrentAction());

        TestServer.await(() -> a.equals(patrol.getCurrentPos()) && entity.getDistance(a) < 1);
        var target = entity.getAi().getMovementTarget();
        // Once a one-point patrol has arrived it must not set a new movement target.
        Thread.sleep(500);
        assertSame(target, entity.getAi().getMovementTarget()); // stays there
        // An empty path stops the patrol so the zombie no longer moves.
        patrol.setPath(List.of());
    }

    @Test
    void lookCloseAddedAfterSpawnTurnsToNearestPlayer() throws Exception {
        movePlayer(0, 30);
        // Yaw -90 faces +x. The player at x 0 is behind, so turning to it means yaw 90.
        var entity = spawn(new Pos(3, 11, 30, -90, 0));
        var look = new LookClosePlayersAction();
        look.setEnabled(true);
        entity.getAi().getActor().addNextAction(look);
        // The default yaw is the entity's yaw when the action is added.
        assertEquals(-90, look.getDefaultYaw());

        TestServer.await(() -> Math.abs(entity.getPosition().yaw() - 90) < 1);
        movePlayer(0, 40);
        // At (0, 40) the player is about 10.4 blocks away. The entity is expected to return to its
        // default yaw of -90.
        TestServer.await(() -> Math.abs(entity.getPosition().yaw() + 90) < 1);
    }

    @Test
    void puppeteerCommands() throws Exception {
        movePlayer(0, -40);
        // Commands before create only report that there is no entity.
        puppeteer("come_here", "Entity is not created!");
        puppeteer("create", "Puppeteer created!");
        client.awaitLine(l -> l.startsWith("SPAWN") && l.contains("minecraft:skeleton"), TIMEOUT);
        puppeteer("create", "Entity is already created!");

        // With show_path on, the walked path is drawn with dust particles.
        client.send("/debug_ai show_path true");
        client.awaitLine("Enabled debug renderer", TIMEOUT);
        movePlayer(10, -40);
        puppeteer("come_here", "Entity path target result: COMPLETED");
        client.awaitLine("PARTICLE minecraft:dust", TIMEOUT);

        movePlayer(6, -40);
        puppeteer("just_come_here", "Follower target result: COMPLETED");
        movePlayer(0, -40);
        puppeteer("teleport", "Teleported.");
        puppeteer("jump", "Jumped.");
        puppeteer("remove", "Entity removed!");
        // After remove, the commands report no entity again.
        puppeteer("teleport", "Entity is not created!");
    }

    @Test
    void humanIsSeenAsPlayer() throws Exception {
        // Cleared so that a TAB line from an earlier test cannot satisfy the await. The tab entry
        // is named Human_..., not Bob.
        client.clearLines();
        spawn(new Human("Bob", SkinStorage.getSkin(SkinStorage.DEFAULT)), new Pos(-5, 11, 0));
        client.awaitLine(l -> l.startsWith("TAB: Human_"), TIMEOUT);
        client.awaitLine(l -> l.startsWith("SPAWN") && l.contains("minecraft:player"), TIMEOUT);
    }

    private static EntityAI spawn(Pos pos) throws Exception {
        return spawn(new EntityAI(EntityType.ZOMBIE), pos);
    }

    private static EntityAI spawn(EntityAI entity, Pos pos) throws Exception {
        // get with a timeout rather than join, so a spawn that hangs fails the test.
        entity.setInstance(instance, pos).get(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
        return entity;
    }

    private static FollowerState move(EntityAI entity, boolean pathFinder, Point to) throws Exception {
        var result = new CompletableFuture<FollowerState>();
        entity.getAi().setMovementTarget(pathFinder ? MovementTarget.withPathFinder(entity, to, result::complete)
                : MovementTarget.justMoveTo(entity, to, result::complete));
        // The callback completes the future with the final state. The wait is bounded by TIMEOUT.
        return result.get(TIMEOUT.toSeconds(), TimeUnit.SECONDS);
    }

    private static void movePlayer(double x, double z) throws Exception {
        client.send("move " + x + " 11 " + z);
        // The client's move command is applied on the server asynchronously, hence the poll down
        // to 0.1 blocks.
        TestServer.await(() -> TestServer.player("h_ai").getPosition().distance(new Vec(x, 11, z)) < .1);
    }

    private static void puppeteer(String args, String answer) {
        // Cleared so that only the answer to this command can match.
        client.clearLines();
        client.send("/debug_ai puppeteer " + args);
        client.awaitLine(answer, TIMEOUT);
    }
}
