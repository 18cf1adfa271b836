/*
 * Loads every chunk in a rectangle of chunk coordinates, blocking the calling thread until each
 * one has loaded.
 */
package ru.ixsavio.msb3.api.util;

import lombok.experimental.UtilityClass;

import net.minestom.server.instance.InstanceContainer;

@UtilityClass
public class ChunkPreloader {

    public void preload(InstanceContainer instance, int startChunkX, int startChunkZ, int endChunkX, int endChunkZ) {
        record Point(int x, int z){}

        final var min = new Point(
                Math.min(startChunkX, endChunkX),
                Math.min(startChunkZ, endChunkZ)
        );

        final var max = new Point(
                Math.max(startChunkX, endChunkX),
                Math.max(startChunkZ, endChunkZ)
        );

        // Bounds are inclusive and ordered by min/max above, so (2,1) to (0,0) loads 3 × 2 = 6
        // chunks, one after another because join waits for each.
        for (int chunkX = min.x; chunkX <= max.x; chunkX++) {
            for (int chunkZ = min.z; chunkZ <= max.z; chunkZ++) {
                instance.loadChunk(chunkX, chunkZ).join();
            }
        }
    }
}
