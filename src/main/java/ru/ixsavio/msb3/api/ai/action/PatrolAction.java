/*
 * Walks an entity back and forth along a list of waypoints, handing each leg to a path-finding
 * MovementTarget whose result callback starts the next leg. The entity field marks the action as
 * running: start sets it, stop clears it, and the recovery steps for a stuck or distant entity
 * check it so a stopped patrol does not resume.
 */
package ru.ixsavio.msb3.api.ai.action;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import net.minestom.server.coordinate.Pos;
import net.minestom.server.coordinate.Vec;

import ru.ixsavio.msb3.api.ai.Actor;
import ru.ixsavio.msb3.api.ai.FollowerState;
import ru.ixsavio.msb3.api.ai.movement.target.MovementTarget;
import ru.ixsavio.msb3.api.entity.EntityAI;
import ru.ixsavio.msb3.api.scheduler.Scheduler;

public class PatrolAction implements Action {

    @Getter
    private final List<Vec> path = new ArrayList<>();

    @Getter @Setter
    private double destinationRadius = 1d;

    @Getter
    private Vec currentPos;
    private boolean increment = true;
    private int posNumber = 0;

    private EntityAI entity;

    @Override
    public String getName() {
        return "Патрулирование территории";
    }

    @Override
    public void start(Actor actor, EntityAI entity) {
        walkToNextPos(entity);
        this.entity = entity;
    }

    @Override
    public void tick(Actor actor, EntityAI entity, long time) {
    }

    @Override
    public void stop(Actor actor, EntityAI entity) {
        var ai = entity.getAi();
        if (ai.getMovementTarget() != null) ai.getMovementTarget().cancel();

        this.entity = null;
    }

    @Override
    public boolean canStart(Actor actor, EntityAI entity) {
        // False for an empty path, since findNearestPos then returns null.
        return findNearestPos(entity) != null;
    }

    public void setPath(List<Vec> newPath) {
        // Resets to index zero and the forward direction; a running patrol immediately heads for
        // the new path's next point, and AI.setMovementTarget cancels the old leg.
        posNumber = 0;
        increment = true;
        path.clear();
        path.addAll(newPath);

        if (entity != null) {
            walkToNextPos(entity);
        }
    }

    private Vec findNearestPos(EntityAI entity) {
        if (entity == null) {
            return path.getFirst();
        }

        Vec nearest = null;
        double dist = Double.MAX_VALUE;

        for (var pos: path) {
            var currentDist = entity.getDistance(pos);
            if (currentDist < dist) {
                nearest = pos;
                dist = currentDist;
            }
        }

        return nearest;
    }

    private Vec useNextPos() {
        // Ping-pong stepping: with three points the index goes 1, 2, 1, 0, 1, because reaching
        // either end flips direction before moving; a single point stays at index zero.
        var nextIndex = posNumber + (increment ? 1 : -1);
        if (nextIndex >= path.size()) {
            increment = false;
        }

        if (nextIndex < 0) {
            increment = true;
        }

        if (path.size() > 1) posNumber += increment ? 1 : -1;

        currentPos = path.get(posNumber);

        return currentPos;
    }

    private void walkToNextPos(EntityAI entity) {
        if (path.isEmpty()) return;
        var nextPos = useNextPos();

        var ai = entity.getAi();

        ai.setMovementTarget(MovementTarget.withPathFinder(entity, nextPos, result -> {
            // A terminated leg ends the chain without starting another.
            if (result == FollowerState.TERMINATED) {
                return;
            }

            if (result == FollowerState.TOO_FAR) {
                // Too far: waits a second, then teleports to the waypoint and continues, but only
                // if this patrol is still running for the same entity.
                Scheduler.ofEntity(entity).delayedTask(() -> {
                    if (this.entity == entity) entity.teleport(Pos.fromPoint(nextPos)).thenRun(() -> walkToNextPos(entity));
                }, Duration.ofSeconds(1));
                return;
            }

            if (result == FollowerState.DEADLOCKED) {
                // Stuck: teleports straight to the waypoint and continues only if the patrol has
                // not been stopped meanwhile.
                entity.teleport(Pos.fromPoint(nextPos)).thenRun(() -> {
                    if (this.entity == entity) walkToNextPos(entity);
                });
                return;
            }

            if (path.size() > 1) walkToNextPos(entity); // a path of one point is walked once
        }));
    }
}
