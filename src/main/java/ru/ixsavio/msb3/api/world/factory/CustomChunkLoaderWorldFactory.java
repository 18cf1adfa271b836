/*
 * Creates worlds whose chunks come from a caller-supplied chunk loader, in a chosen dimension type
 * or the overworld by default.
 */
package ru.ixsavio.msb3.api.world.factory;

import net.minestom.server.MinecraftServer;
import net.minestom.server.instance.IChunkLoader;
import net.minestom.server.instance.InstanceContainer;
import net.minestom.server.registry.DynamicRegistry;
import net.minestom.server.world.DimensionType;

import ru.ixsavio.msb3.api.world.World;
import ru.ixsavio.msb3.api.world.WorldFactory;

public class CustomChunkLoaderWorldFactory extends WorldFactory {

    private final DynamicRegistry.Key<DimensionType> dimensionType;
    private final IChunkLoader chunkLoader;

    public CustomChunkLoaderWorldFactory(IChunkLoader chunkLoader) {
        // Delegates with the overworld dimension type.
        this(DimensionType.OVERWORLD, chunkLoader);
    }

    public CustomChunkLoaderWorldFactory(DynamicRegistry.Key<DimensionType> dimensionType, IChunkLoader chunkLoader) {
        this.dimensionType = dimensionType;
        this.chunkLoader = chunkLoader;
    }

    @Override
    protected World loadWorld() {
        // The same chunkLoader object is passed to every world this factory creates, so those
        // worlds share it.
        InstanceContainer instance = MinecraftServer
                .getInstanceManager()
                .createInstanceContainer(dimensionType, chunkLoader);

        return createWorld(instance);
    }
}
