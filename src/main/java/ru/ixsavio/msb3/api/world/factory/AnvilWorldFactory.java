package ru.ixsavio.msb3.api.world.factory;

import java.io.File;

import net.minestom.server.MinecraftServer;
import net.minestom.server.instance.InstanceContainer;
import net.minestom.server.instance.anvil.AnvilLoader;

import ru.ixsavio.msb3.api.world.World;
import ru.ixsavio.msb3.api.world.WorldFactory;

public final class AnvilWorldFactory extends WorldFactory {

    private final File file;

    public AnvilWorldFactory(File file) {
        this.file = file;
    }

    @Override
    protected World loadWorld() {
        // Builds a new AnvilLoader on each call, so every world from this factory reads the same
        // directory through its own loader.
        InstanceContainer instance = MinecraftServer
                .getInstanceManager()
                .createInstanceContainer(new AnvilLoader(file.toPath()));

        return createWorld(instance);
    }
}
