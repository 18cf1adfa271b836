/*
 * Gives one EntityAI its AI: an Actor that owns the current and queued actions, a ground movement
 * follower and node generator, and at most one active MovementTarget. Each call to tick advances
 * the current action first and then the movement target, under the same lock that guards target
 * replacement.
 */
package ru.ixsavio.msb3.api.ai;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import ru.ixsavio.msb3.api.ai.movement.follower.GroundMovementFollower;
import ru.ixsavio.msb3.api.ai.movement.follower.MovementFollower;
import ru.ixsavio.msb3.api.ai.movement.target.MovementTarget;
import ru.ixsavio.msb3.api.ai.navigator.node.GroundNodeGenerator;
import ru.ixsavio.msb3.api.ai.navigator.node.NodeGenerator;
import ru.ixsavio.msb3.api.entity.EntityAI;

@Log4j2
public class AI {

    @Getter
    private final EntityAI entity;

    @Getter @Setter
    private NodeGenerator nodeGenerator = new GroundNodeGenerator();

    @Getter
    private final MovementFollower movementFollower;

    @Getter
    private final Actor actor;

    @Getter
    private MovementTarget movementTarget;

    public AI(EntityAI entity) {
        this.entity = Objects.requireNonNull(entity, "AI is null");
        this.movementFollower = new GroundMovementFollower(entity);
        this.actor =  new Actor(entity);
    }

    /**
     * Cancels the previous target before storing and starting the new one, so only one target runs
     * at a time; passing null just stops movement.
     */
    public void setMovementTarget(MovementTarget movementTarget) {
        synchronized (this) {
            if (this.movementTarget != null) this.movementTarget.cancel();

            this.movementTarget = movementTarget;
            if (movementTarget != null) movementTarget.start();
        }
    }

    public void tick(long time) {
        synchronized (this) {
            var action = actor.getCurrentAction();

            if (action != null) {
                action.tick(actor, entity, time);
            }

            if (movementTarget != null) movementTarget.tick();
        }
    }
}
