/*
 * Serves chunks from an anvil world read fully into memory. Source.load lists the region files,
 * reads every chunk, and stores a SharedChunk.Source template per chunk position. Source.create
 * loads if needed and returns a loader. loadChunk turns a matching template into a SharedChunk, or
 * returns an empty OutOfBoundsChunk.Dynamic for positions with no data. saveChunk is empty.
 */
package ru.ixsavio.msb3.api.world.loader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import net.minestom.server.instance.Chunk;
import net.minestom.server.instance.IChunkLoader;
import net.minestom.server.instance.Instance;

import org.jetbrains.annotations.NotNull;

import ru.ixsavio.msb3.api.world.chunk.OutOfBoundsChunk;
import ru.ixsavio.msb3.api.world.chunk.SharedChunk;
import ru.ixsavio.msb3.api.world.loader.anvil.AnvilRegionLoader;

@Log4j2
public class PreloadedAnvilChunkLoader implements IChunkLoader {

    private final Source source;

    /**
     * Private, so loaders are obtained only through Source.create, which loads the data first.
     */
    private PreloadedAnvilChunkLoader(Source source) {
        this.source = source;
    }

    /**
     * Every instance calling this loader gets a new chunk object. Only the template behind it is
     * shared.
     */
    @Override
    public @NotNull Chunk loadChunk(@NotNull Instance instance, int chunkX, int chunkZ) {
        var sourceChunkData = source.provideChunk(chunkX, chunkZ);
        if (sourceChunkData.isEmpty()) {
            // chunk is not part of the preloaded world
            return new OutOfBoundsChunk.Dynamic(instance, chunkX, chunkZ);
        }
        return new SharedChunk(instance, chunkX, chunkZ, sourceChunkData.get());
    }

    /**
     * Does nothing, so chunk changes are not written anywhere by this loader.
     */
    @Override
    public void saveChunk(@NotNull Chunk chunk) {
    }

    public static class Source {

        private final File worldDir;
        /**
         * Filled by load0; read by provideChunk through the loader.
         */
        private final Map<ChunkPos, SharedChunk.Source> chunkSources = new HashMap<>();
        private boolean loaded = false;

        public Source(File worldDir) {
            this.worldDir = worldDir;
        }

        /**
         * Synchronized and guarded by the loaded flag, so the region files are read on the first
         * call only.
         */
        public synchronized void load() {
            if (loaded) return;
            loaded = true;

            log.info("Preloading anvil world '{}'", worldDir);
            load0();
            log.info("Successfully preloaded anvil world '{}'", worldDir);
        }

        /**
         * Per region file, reads all chunks and converts them to chunk data. A position seen twice
         * keeps the later entry, because put overwrites.
         */
        private void load0() {
            final var regionLoader = new AnvilRegionLoader(worldDir);
            final var regions = regionLoader.listRegionFiles();

            regions
                    .stream()
                    .map(regionLoader::readAllChunksFromRegion)
                    .flatMap(chunks -> regionLoader.initChunkData(chunks).stream())
                    .forEach(chunkData -> {
                        final var chunkPos = new ChunkPos(chunkData.chunkX(), chunkData.chunkZ());
                        chunkSources.put(chunkPos, new SharedChunk.Source(chunkData.sections(), chunkData.entries()));
                    });

            // The chunk count is the number of distinct positions stored.
            log.info("Preloaded {} chunks from {} regions", chunkSources.size(), regions.size());
        }

        /**
         * Calls load first, so the returned loader always sees the filled map.
         */
        public PreloadedAnvilChunkLoader create() {
            load();
            return new PreloadedAnvilChunkLoader(this);
        }

        /**
         * An empty Optional means the position has no preloaded data.
         */
        private Optional<SharedChunk.Source> provideChunk(int chunkX, int chunkZ) {
            return Optional.ofNullable(chunkSources.get(new ChunkPos(chunkX, chunkZ)));
        }
    }

    /**
     * Key type separate from the one in World; equality compares both coordinates.
     */
    private record ChunkPos(int chunkX, int chunkZ) {
    }
}
