/*
 * An AI goal that turns a creature toward the nearest viewing player within 7 blocks. It restores
 * a stored default yaw and pitch once no such player remains or the goal is disabled. The goal
 * starts at once and never ends, so tick drives all behavior. enabled is volatile so it can be
 * toggled from another thread. The defaults come from the creature's position at construction
 * unless changed with setDefaultRotation.
 */
package ru.ixsavio.msb3.api.entity.goal;

import lombok.Getter;
import lombok.Setter;

import net.minestom.server.entity.EntityCreature;
import net.minestom.server.entity.Player;
import net.minestom.server.entity.ai.GoalSelector;

import org.jetbrains.annotations.NotNull;

public class LookCloseGoal extends GoalSelector {

    /**
     * This is a squared distance compared against distanceSquared, which avoids a square root: 49
     * means 7 blocks.
     */
    private static final int MAX_DIST = 7*7;

    @Setter
    @Getter
    private volatile boolean enabled = false;
    /**
     * Records whether the creature was last turned toward a player, so the default view is
     * restored once rather than on every tick.
     */
    private boolean lastSeePlayer = false;
    @Getter
    private float defaultYaw;
    @Getter
    private float defaultPitch;

    public LookCloseGoal(@NotNull EntityCreature entityCreature) {
        super(entityCreature);
        defaultYaw = entityCreature.getPosition().yaw();
        defaultPitch = entityCreature.getPosition().pitch();
    }

    @Override
    public boolean shouldStart() {
        return true;
    }

    @Override
    public void start() {
    }

    @Override
    public void tick(long time) {
        // Ticks whose time is a multiple of 4 are skipped, so the goal runs on three of every four
        // ticks. For example, time 8 is skipped and time 9 runs.
        if ((time & 3) == 0) {
            return;
        }

        // When disabled, the goal only resets a view it had previously changed, then does nothing
        // more.
        if (!enabled) {
            if (lastSeePlayer) {
                entityCreature.setView(defaultYaw, defaultPitch);
                lastSeePlayer = false;
            }
            return;
        }

        Player result = null;
        double dist = Double.MAX_VALUE;

        for (Player player: entityCreature.getViewers()) {
            var curDist = player.getPosition().distanceSquared(entityCreature.getPosition());
            // The strict less-than keeps the first player found when two are equally close.
            if (curDist <= MAX_DIST && curDist < dist) {
                result = player;
                dist = curDist;
            }
        }


        if (result != null) {
            entityCreature.lookAt(result);
            lastSeePlayer = true;
        } else if (lastSeePlayer) {
            entityCreature.setView(defaultYaw, defaultPitch);
            lastSeePlayer = false;
        }
    }

    @Override
    public boolean shouldEnd() {
        return false;
    }

    @Override
    public void end() {

    }

    public void setDefaultRotation(float yaw, float pitch) {
        defaultYaw = yaw;
        defaultPitch = pitch;
    }
}
