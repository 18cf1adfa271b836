/*
 * A chunk filled from a preloaded Source template. Each chunk gets Section clones and its own copy
 * of the block entry map, so many chunks can start from one template read from disk once.
 */
package ru.ixsavio.msb3.api.world.chunk;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.minestom.server.instance.DynamicChunk;
import net.minestom.server.instance.Instance;
import net.minestom.server.instance.Section;
import net.minestom.server.instance.block.Block;

import org.jetbrains.annotations.NotNull;

public class SharedChunk extends DynamicChunk {

    @Getter private final Source source;

    public SharedChunk(@NotNull Instance instance, int chunkX, int chunkZ, Source source) {
        super(instance, chunkX, chunkZ);

        this.source = source;
        // Replaces the sections set up by the DynamicChunk constructor with clones of the
        // template's sections.
        this.sections = source.sections.stream()
                .map(Section::clone)
                .toList();
        // Adds the template's block entries into this chunk's own map.
        this.entries.putAll(source.entries);
    }

    /**
     * Copies the given section list and entry map into its own collections, so later changes to
     * the caller's collections do not reach the template.
     */
    public static class Source {

        private final List<Section> sections = new ArrayList<>();
        private final Int2ObjectOpenHashMap<Block> entries = new Int2ObjectOpenHashMap<>(0);

        public Source(List<Section> sections, Int2ObjectOpenHashMap<Block> entries) {
            this.sections.addAll(sections);
            this.entries.putAll(entries);
        }
    }
}
