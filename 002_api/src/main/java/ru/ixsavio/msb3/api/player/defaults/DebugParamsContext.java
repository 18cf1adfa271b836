package ru.ixsavio.msb3.api.player.defaults;

import net.kyori.adventure.text.format.NamedTextColor;
import net.minestom.server.particle.Particle;
import net.minestom.server.timer.Task;

import ru.ixsavio.msb3.api.player.MsbPlayer;
import ru.ixsavio.msb3.api.player.PlayerContext;

public class DebugParamsContext extends PlayerContext {

    private static final Particle PARTICLE_AI_PATH = Particle.DUST.withScale(2f).withColor(NamedTextColor.GREEN);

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
            if (taskDebugRendererAiPathFinder != null) return;


            return;
        }

        if (taskDebugRendererAiPathFinder == null) return;

        taskDebugRendererAiPathFinder.cancel();
        taskDebugRendererAiPathFinder = null;
    }
}
