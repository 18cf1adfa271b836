/*
 * Bundles a chunk's X and Z coordinates, its sections, and a map of blocks keyed by int.
 */
package ru.ixsavio.msb3.api.world.loader.anvil;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.List;

import net.minestom.server.instance.Section;
import net.minestom.server.instance.block.Block;

public record AnvilChunkData(int chunkX, int chunkZ, List<Section> sections, Int2ObjectOpenHashMap<Block> entries) {
}
