/*
 * Marks chunks that lie outside a preloaded world. The nested classes act exactly as DynamicChunk
 * or LightingChunk, but instanceof OutOfBoundsChunk recognises them; PreloadedAnvilChunkLoader
 * returns Dynamic for coordinates it has no data for.
 */
package ru.ixsavio.msb3.api.world.chunk;

import net.minestom.server.instance.DynamicChunk;
import net.minestom.server.instance.Instance;
import net.minestom.server.instance.LightingChunk;

import org.jetbrains.annotations.NotNull;

public interface OutOfBoundsChunk {

    class Dynamic extends DynamicChunk implements OutOfBoundsChunk {

        public Dynamic(@NotNull Instance instance, int chunkX, int chunkZ) {
            super(instance, chunkX, chunkZ);
        }
    }

    class Lighting extends LightingChunk implements OutOfBoundsChunk {

        public Lighting(@NotNull Instance instance, int chunkX, int chunkZ) {
            super(instance, chunkX, chunkZ);
        }
    }
}
