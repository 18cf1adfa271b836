/*
 * Turns an entity toward the nearest viewing player within seven blocks while enabled, and
 * restores a stored default rotation once nobody is in range or the action is disabled.
 */
package ru.ixsavio.msb3.api.ai.action;

import lombok.Getter;
import lombok.Setter;

import net.minestom.server.entity.Player;

import ru.ixsavio.msb3.api.ai.Actor;
import ru.ixsavio.msb3.api.entity.EntityAI;

public class LookClosePlayersAction implements Action {

    /**
     * A squared distance, compared against distanceSquared to avoid a square root: 49 means seven
     * blocks.
     */
    private static final int MAX_DIST = 7*7;

    @Getter @Setter
    private volatile boolean enabled = false;

    /**
     * Records whether the entity is currently turned toward a player, so the default view is
     * restored only once rather than on every tick.
     */
    private boolean lastSeePlayer = false;

    @Getter
    private float defaultYaw, defaultPitch;

    @Override
    public String getName() {
        return "Смотрит на ближайших игроков";
    }

    @Override
    public void start(Actor actor, EntityAI entity) {
        // The facing at start becomes the rotation to return to.
        this.defaultYaw = entity.getPosition().yaw();
        this.defaultPitch = entity.getPosition().pitch();
    }

    @Override
    public void tick(Actor actor, EntityAI entity, long time) {
        // Works on three ticks out of four: for time 0 to 7 it skips 0 and 4.
        if ((time & 3) == 0) return;

        if (!enabled) {
            if (!lastSeePlayer) return;
            entity.setView(defaultYaw, defaultPitch);
            lastSeePlayer = false;
            return;
        }

        Player closestPlayer = null;
        double closestDistance = Double.MAX_VALUE;

        for (var player: entity.getViewers()) {
            var distance = player.getPosition().distanceSquared(entity.getPosition());
            if (distance > MAX_DIST) continue;

            if (distance < closestDistance) {
                closestPlayer = player;
                closestDistance = distance;
            }
        }

        if (closestPlayer != null) {
           entity.lookAt(closestPlayer);
           lastSeePlayer = true;
           return;
        }

        if (lastSeePlayer) {
            entity.setView(defaultYaw, defaultPitch);
            lastSeePlayer = false;
        }
    }

    @Override
    public void stop(Actor actor, EntityAI entity) {

    }

    @Override
    public boolean canStart(Actor actor, EntityAI entity) {
        return true;
    }

    public void setDefaultRotation(float yaw, float pitch) {
        this.defaultYaw = yaw;
        this.defaultPitch = pitch;
    }
}
