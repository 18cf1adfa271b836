package ru.ixsavio.msb3.api.ai.movement.follower;

import net.minestom.server.entity.pathfinding.followers.GroundNodeFollower;

import ru.ixsavio.msb3.api.entity.EntityAI;

/**
 * Ground follower built for an EntityAI, with an argument-free jump.
 */
public class GroundMovementFollower extends GroundNodeFollower implements MovementFollower {

    public GroundMovementFollower(EntityAI entity) {
        super(entity);
    }

    /**
     * Calls the library jump with both arguments null.
     */
    public void jump() {
        jump(null, null);
    }
}
