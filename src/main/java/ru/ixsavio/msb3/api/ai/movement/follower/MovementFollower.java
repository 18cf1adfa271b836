package ru.ixsavio.msb3.api.ai.movement.follower;

import net.minestom.server.entity.pathfinding.followers.NodeFollower;

/**
 * Marker interface; it adds nothing to NodeFollower.
 */
public interface MovementFollower extends NodeFollower {
}
