/*
 * Creates worlds whose chunks come from one PreloadedAnvilChunkLoader.Source, so the region files
 * are read once and their chunk data is reused by every world made here.
 */
package ru.ixsavio.msb3.api.world.factory;

import java.io.File;

import net.minestom.server.MinecraftServer;
import net.minestom.server.instance.InstanceContainer;

import ru.ixsavio.msb3.api.world.World;
import ru.ixsavio.msb3.api.world.WorldFactory;
import ru.ixsavio.msb3.api.world.loader.PreloadedAnvilChunkLoader;

public class PreloadedAnvilWorldFactory extends WorldFactory {

    private final PreloadedAnvilChunkLoader.Source source;

    public PreloadedAnvilWorldFactory(File worldDir) {
        this.source = new PreloadedAnvilChunkLoader.Source(worldDir);
    }

    /**
     * Optional eager load; if skipped, the first loadWorld call loads through Source.create.
     */
    public void load() {
        source.load();
    }

    @Override
    protected World loadWorld() {
        // Each world gets a new loader object over the same Source.
        InstanceContainer instance = MinecraftServer
                .getInstanceManager()
                .createInstanceContainer(source.create());

        return createWorld(instance);
    }
}
