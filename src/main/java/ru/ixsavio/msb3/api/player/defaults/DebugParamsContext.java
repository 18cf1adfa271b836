/*
 * Toggles a per-player debug view of entity pathfinding. While enabled, a repeating task every 500
 * ms sends this player one green dust particle above each path node of nearby entities; disabling
 * cancels that task.
 */
package ru.ixsavio.msb3.api.player.defaults;

import java.time.Duration;

import net.kyori.adventure.text.format.NamedTextColor;
import net.minestom.server.entity.EntityCreature;
import net.minestom.server.network.packet.server.play.ParticlePacket;
import net.minestom.server.particle.Particle;
import net.minestom.server.timer.Task;

import ru.ixsavio.msb3.api.entity.EntityAI;
import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;
import ru.ixsavio.msb3.api.scheduler.Scheduler;

public class DebugParamsContext extends PlayerContext {

    private static final Particle PARTICLE_AI_PATH = Particle.DUST.withScale(2f).withColor(NamedTextColor.GREEN);

    /**
     * Non-null exactly while the debug view is on; read and written only inside the synchronized
     * setter.
     */
    private Task taskDebugRendererAiPathFinder;

    public DebugParamsContext(MsbPlayer player) {
        super(player);
    }

    @Override
    public void init() {

    }

    @Override
    public void dispose() {

    }

    public synchronized void setShowDebugRendererAiPathFinder(boolean value) {
        if (value) {
            // Already running: enabling twice does not start a second task.
            if (taskDebugRendererAiPathFinder != null) return;

            taskDebugRendererAiPathFinder = Scheduler.ofPlayer(getPlayer()).repeatingTask(() -> {
                // Scans entities within 32 blocks of the player's current position on every run.
                for (var entity : getPlayer().getInstance().getNearbyEntities(getPlayer().getPosition(), 32.)) {
                    // Creatures use their navigator's nodes and EntityAI entities the nodes of
                    // their current movement target; anything else, or an AI with no target, is
                    // skipped.
                    var nodes = entity instanceof EntityCreature creature ? creature.getNavigator().getNodes()
                            : entity instanceof EntityAI ai && ai.getAi().getMovementTarget() != null ? ai.getAi().getMovementTarget().getNodes()
                            : null;
                    if (nodes == null) continue;

                    for (var point : nodes) {
                        // Raised half a block above the node; zero offsets and speed with a count
                        // of 1 place exactly one particle at that point.
                        var packet = new ParticlePacket(
                                PARTICLE_AI_PATH,
                                point.x(), point.y() + .5, point.z(),
                                0f, 0f, 0f,
                                0f, 1
                        );

                        getPlayer().sendPacket(packet);
                    }
                }
            }, Duration.ofMillis(500));
        } else {
            if (taskDebugRendererAiPathFinder == null) return;

            taskDebugRendererAiPathFinder.cancel();
            taskDebugRendererAiPathFinder = null;
        }
    }
}
