package ru.ixsavio.msb3.api.ai.movement.target;

import java.util.List;

import net.minestom.server.coordinate.Point;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.pathfinding.Navigator;
import net.minestom.server.entity.pathfinding.PNode;
import net.minestom.server.entity.pathfinding.PPath;

import ru.ixsavio.msb3.api.ai.ArrivalResultListener;
import ru.ixsavio.msb3.api.ai.FollowerState;
import ru.ixsavio.msb3.api.entity.EntityAI;

/**
 * One attempt to reach a point. The listener gets exactly one result, because finish ignores every
 * call after the first.
 */
public class MovementTarget {

    /**
     * Distances in blocks. Closer than 1 means COMPLETED. Farther than 50 at start means TOO_FAR.
     * Without a usable path, the entity steps straight to the point only when it is within 2.
     */
    private static final double MIN_DISTANCE = 1, FINAL_STEP_DISTANCE = 2, MAX_DISTANCE = 50, PATH_VARIANCE = 20;
    /**
     * Every 40 ticks, a move of less than 1 block since the last checkpoint counts as DEADLOCKED.
     */
    private static final int DEADLOCK_CHECK_TICKS = 40;

    private final EntityAI entity;
    private final Point point;
    private final ArrivalResultListener listener;
    private final Navigator navigator;

    private FollowerState state = FollowerState.NONE;
    private Pos checkpoint;
    private int ticks;

    private MovementTarget(EntityAI entity, Point point, ArrivalResultListener listener, boolean pathFinder) {
        this.entity = entity;
        this.point = point;
        this.listener = listener;
        this.navigator = pathFinder ? new Navigator(entity) : null;
    }

    public static MovementTarget withPathFinder(EntityAI entity, Point point, ArrivalResultListener listener) {
        return new MovementTarget(entity, point, listener, true);
    }

    public static MovementTarget justMoveTo(EntityAI entity, Point point, ArrivalResultListener listener) {
        return new MovementTarget(entity, point, listener, false);
    }

    /**
     * FOLLOWING is set before the range check so that finish(TOO_FAR) is not ignored. justMoveTo
     * skips both the range check and the navigator.
     */
    public void start() {
        state = FollowerState.FOLLOWING;
        checkpoint = entity.getPosition();
        if (navigator == null) return;
        if (entity.getDistance(point) > MAX_DISTANCE) {
            finish(FollowerState.TOO_FAR);
            return;
        }

        // Suppliers bound to this AI, so the navigator reads the generator and follower at the
        // time it asks for them.
        navigator.setNodeGenerator(entity.getAi()::getNodeGenerator);
        navigator.setNodeFollower(entity.getAi()::getMovementFollower);
        navigator.setPathTo(point, MIN_DISTANCE, MAX_DISTANCE, PATH_VARIANCE, () -> finish(FollowerState.COMPLETED));
    }

    public void tick() {
        if (state != FollowerState.FOLLOWING) return;

        // Navigator is INVALID when no path was found, and also when it stops before the path's last node
        var follower = entity.getAi().getMovementFollower();
        if (navigator != null && navigator.getState() != PPath.State.INVALID) navigator.tick();
        else if (navigator == null || entity.getDistance(point) < FINAL_STEP_DISTANCE) follower.moveTowards(point, follower.movementSpeed(), point);
        else finish(FollowerState.TOO_FAR);

        // The arrival check runs after movement, so a target reached this tick completes this
        // tick.
        if (entity.getDistance(point) < MIN_DISTANCE) finish(FollowerState.COMPLETED);
        else if (++ticks % DEADLOCK_CHECK_TICKS == 0) {
            // The checkpoint moves every window, so each window measures only its own 40 ticks.
            if (entity.getDistance(checkpoint) < 1) finish(FollowerState.DEADLOCKED);
            checkpoint = entity.getPosition();
        }
    }

    public void cancel() {
        finish(FollowerState.TERMINATED);
    }

    public List<PNode> getNodes() {
        // null for justMoveTo targets, which have no navigator.
        return navigator == null ? null : navigator.getNodes();
    }

    private void finish(FollowerState result) {
        if (state != FollowerState.FOLLOWING) return;

        // The state changes before the listener runs. A listener that replaces this target
        // therefore triggers a cancel that does nothing, not a second result.
        state = result;
        if (navigator != null) navigator.reset();
        listener.result(result);
    }
}
