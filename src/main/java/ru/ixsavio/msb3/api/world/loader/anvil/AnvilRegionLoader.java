package ru.ixsavio.msb3.api.world.loader.anvil;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.nbt.BinaryTag;
import net.kyori.adventure.nbt.BinaryTagIO;
import net.kyori.adventure.nbt.BinaryTagTypes;
import net.kyori.adventure.nbt.ByteArrayBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;
import net.kyori.adventure.nbt.StringBinaryTag;
import net.minestom.server.MinecraftServer;
import net.minestom.server.coordinate.CoordConversion;
import net.minestom.server.instance.Chunk;
import net.minestom.server.instance.Section;
import net.minestom.server.instance.block.Block;
import net.minestom.server.instance.block.BlockHandler;
import net.minestom.server.instance.palette.Palettes;
import net.minestom.server.registry.DynamicRegistry;
import net.minestom.server.utils.MathUtils;
import net.minestom.server.utils.validate.Check;
import net.minestom.server.world.DimensionType;
import net.minestom.server.world.biome.Biome;

/**
 * Reads anvil region files the way Minestom's {@link net.minestom.server.instance.anvil.AnvilLoader} does,
 * for the overworld dimension type (the one preloaded worlds are created with).
 */
public class AnvilRegionLoader {

    private static final DynamicRegistry<Biome> BIOME_REGISTRY = MinecraftServer.getBiomeRegistry();
    private static final int PLAINS_ID = BIOME_REGISTRY.getId(Key.key("minecraft:plains"));
    private static final DimensionType DIMENSION = MinecraftServer.getDimensionTypeRegistry().get(DimensionType.OVERWORLD);
    /**
     * Bounds in section units; loadSections treats MIN_SECTION as inclusive and MAX_SECTION as
     * exclusive.
     */
    private static final int MIN_SECTION = DIMENSION.minY() / Chunk.CHUNK_SECTION_SIZE;
    private static final int MAX_SECTION = DIMENSION.maxY() / Chunk.CHUNK_SECTION_SIZE;

    private final File worldDir;

    public AnvilRegionLoader(File worldDir) {
        this.worldDir = worldDir;
    }

    /**
     * Only .mca files in the region folder are listed; a missing or unreadable folder gives an
     * empty list rather than null.
     */
    public List<File> listRegionFiles() {
        final var files = new File(worldDir, "region").listFiles((dir, name) -> name.endsWith(".mca"));
        return files == null ? List.of() : List.of(files);
    }

    // Minestom's RegionFile is package-private, so the region format is read here
    public List<CompoundBinaryTag> readAllChunksFromRegion(File region) {
        try {
            final var bytes = Files.readAllBytes(region.toPath());
            final var buffer = ByteBuffer.wrap(bytes);
            final var chunks = new ArrayList<CompoundBinaryTag>();
            // The 8192-byte header holds 1024 four-byte location entries followed by 1024
            // timestamps; a file shorter than that yields no chunks.
            for (int i = 0; i < 1024 && bytes.length >= 8192; i++) {
                final int location = buffer.getInt(i * 4);
                if (location == 0) continue;

                // The top three bytes give the start in 4096-byte sectors and the low byte the
                // sector count; for example 0x00000201 starts at 2 * 4096 = 8192.
                final int offset = (location >>> 8) * 4096;
                // Each chunk starts with a four-byte length that counts the compression byte, then
                // that byte, then the NBT.
                final var compression = switch (buffer.get(offset + 4)) {
                    case 1 -> BinaryTagIO.Compression.GZIP;
                    case 2 -> BinaryTagIO.Compression.ZLIB;
                    case 3 -> BinaryTagIO.Compression.NONE;
                    // An unknown type aborts the whole region, surfacing as an
                    // UncheckedIOException.
                    default -> throw new IOException("Unsupported compression type in " + region);
                };
                // The payload starts after the five header bytes, and its length leaves out the
                // compression byte already read.
                final var data = new ByteArrayInputStream(bytes, offset + 5, buffer.getInt(offset) - 1);
                chunks.add(BinaryTagIO.unlimitedReader().read(data, compression));
            }
            return chunks;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<AnvilChunkData> initChunkData(List<CompoundBinaryTag> chunks) {
        return chunks.stream()
                // partially generated chunks are skipped
                .filter(chunkData -> chunkData.getString("status").isEmpty() || "minecraft:full".equals(chunkData.getString("status")))
                .map(chunkData -> {
                    // Every section starts empty, so sections absent from the NBT still exist in
                    // the result.
                    final var sections = new Section[MAX_SECTION - MIN_SECTION];
                    Arrays.setAll(sections, i -> new Section());
                    final var entries = new Int2ObjectOpenHashMap<Block>(0);

                    // Sections go first: block entities reuse the entries they collect and read
                    // block states from the filled palettes.
                    loadSections(sections, entries, chunkData);
                    loadBlockEntities(sections, entries, chunkData);
                    return new AnvilChunkData(chunkData.getInt("xPos"), chunkData.getInt("zPos"), List.of(sections), entries);
                })
                .toList();
    }

    private void loadSections(Section[] sections, Int2ObjectOpenHashMap<Block> entries, CompoundBinaryTag chunkData) {
        for (BinaryTag sectionTag : chunkData.getList("sections", BinaryTagTypes.COMPOUND)) {
            final CompoundBinaryTag sectionData = (CompoundBinaryTag) sectionTag;

            // Integer.MIN_VALUE marks a missing Y, so a real section at Y 0 is not mistaken for an
            // absent one.
            final int sectionY = sectionData.getInt("Y", Integer.MIN_VALUE);
            Check.stateCondition(sectionY == Integer.MIN_VALUE, "Missing section Y value");
            // Block offset of the section's bottom, used to turn the section-local y into a
            // chunk-relative one.
            final int yOffset = Chunk.CHUNK_SECTION_SIZE * sectionY;

            if (sectionY < MIN_SECTION || sectionY >= MAX_SECTION) {
                // Vanilla stores a section below and above the world for lighting, throw it out.
                continue;
            }

            final Section section = sections[sectionY - MIN_SECTION];

            // Lighting
            if (sectionData.get("SkyLight") instanceof ByteArrayBinaryTag skyLightTag && skyLightTag.size() == 2048) {
                section.setSkyLight(skyLightTag.value());
            }
            // Light is only taken when the array holds exactly 2048 bytes, 4 bits for each of 4096
            // blocks; otherwise the section keeps its default.
            if (sectionData.get("BlockLight") instanceof ByteArrayBinaryTag blockLightTag && blockLightTag.size() == 2048) {
                section.setBlockLight(blockLightTag.value());
            }

            {   // Biomes
                final CompoundBinaryTag biomesTag = sectionData.getCompound("biomes");
                final ListBinaryTag biomePaletteTag = biomesTag.getList("palette", BinaryTagTypes.STRING);
                int[] convertedBiomePalette = loadBiomePalette(biomePaletteTag);

                // An empty biome palette leaves the section's default biomes untouched.
                if (convertedBiomePalette.length == 1) {
                    // One solid block, no need to check the data
                    section.biomePalette().fill(convertedBiomePalette[0]);
                } else if (convertedBiomePalette.length > 1) {
                    final long[] packedIndices = biomesTag.getLongArray("data");
                    Check.stateCondition(packedIndices.length == 0, "Missing packed biomes data");
                    // One entry for each 4x4x4 biome cell of the section.
                    int[] biomeIndices = new int[64];

                    // The width is guessed from the data length: 1 long gives 1 bit, 2 longs give
                    // 2 bits.
                    int bitsPerEntry = packedIndices.length * 64 / biomeIndices.length;
                    // Entries never span two longs, so from 3 bits on the length overstates the
                    // width (3 bits fit 21 per long, 4 longs, computed 4); the palette size is
                    // used instead.
                    if (bitsPerEntry > 3) bitsPerEntry = MathUtils.bitsToRepresent(convertedBiomePalette.length);
                    Palettes.unpack(biomeIndices, packedIndices, bitsPerEntry);

                    section.biomePalette().setAll((x, y, z) -> {
                        // x changes fastest, then z, then y, matching the unpacked order.
                        final int index = x + z * 4 + y * 16;
                        return convertedBiomePalette[biomeIndices[index]];
                    });
                }
            }

            {   // Blocks
                final CompoundBinaryTag blockStatesTag = sectionData.getCompound("block_states");
                final ListBinaryTag blockPaletteTag = blockStatesTag.getList("palette", BinaryTagTypes.COMPOUND);
                Block[] convertedPalette = loadBlockPalette(blockPaletteTag);
                // An empty block palette leaves the section as it was created.
                if (blockPaletteTag.size() == 1) {
                    // One solid block, no need to check the data
                    section.blockPalette().fill(convertedPalette[0].stateId());
                } else if (blockPaletteTag.size() > 1) {
                    final long[] packedStates = blockStatesTag.getLongArray("data");
                    Check.stateCondition(packedStates.length == 0, "Missing packed states data");
                    int[] blockStateIndices = new int[Chunk.CHUNK_SECTION_SIZE * Chunk.CHUNK_SECTION_SIZE * Chunk.CHUNK_SECTION_SIZE];
                    // The width comes from the data length with truncation; 5 bits fit 12 entries
                    // per long, so 342 longs give 21888 / 4096, truncated to 5.
                    Palettes.unpack(blockStateIndices, packedStates, packedStates.length * 64 / blockStateIndices.length);

                    section.blockPalette().setAll((x, y, z) -> {
                        // YZX order, y * 256 + z * 16 + x, as the data is stored.
                        final int blockIndex = y * Chunk.CHUNK_SECTION_SIZE * Chunk.CHUNK_SECTION_SIZE + z * Chunk.CHUNK_SECTION_SIZE + x;
                        final Block block = convertedPalette[blockStateIndices[blockIndex]];
                        // What DynamicChunk#setBlock keeps as a block entry
                        if (block.handler() != null || block.registry().isBlockEntity()) {
                            // Keyed by chunk-relative index, so the section's yOffset is added to
                            // the local y.
                            entries.put(CoordConversion.chunkBlockIndex(x, y + yOffset, z), block);
                        }
                        return block.stateId();
                    });
                }
            }
        }
    }

    /**
     * An unknown name throws, only string properties are applied, and a handler registered under
     * the block name is attached.
     */
    private Block[] loadBlockPalette(ListBinaryTag paletteTag) {
        Block[] convertedPalette = new Block[paletteTag.size()];
        for (int i = 0; i < convertedPalette.length; i++) {
            CompoundBinaryTag paletteEntry = paletteTag.getCompound(i);
            String blockName = paletteEntry.getString("Name");
            if (blockName.equals("minecraft:air")) {
                convertedPalette[i] = Block.AIR;
            } else {
                Block block = Objects.requireNonNull(Block.fromKey(blockName), "Unknown block " + blockName);
                // Properties
                final Map<String, String> properties = new HashMap<>();
                for (var property : paletteEntry.getCompound("Properties")) {
                    if (property.getValue() instanceof StringBinaryTag propertyValue) {
                        properties.put(property.getKey(), propertyValue.value());
                    }
                }
                if (!properties.isEmpty()) block = block.withProperties(properties);

                // Handler
                final BlockHandler handler = MinecraftServer.getBlockManager().getHandler(block.name());
                if (handler != null) block = block.withHandler(handler);

                convertedPalette[i] = block;
            }
        }
        return convertedPalette;
    }

    /**
     * Biome names missing from the registry fall back to plains instead of failing the chunk.
     */
    private int[] loadBiomePalette(ListBinaryTag paletteTag) {
        int[] convertedPalette = new int[paletteTag.size()];
        for (int i = 0; i < convertedPalette.length; i++) {
            final String name = paletteTag.getString(i);
            int biomeId = BIOME_REGISTRY.getId(Key.key(name));
            if (biomeId == -1) biomeId = PLAINS_ID;
            convertedPalette[i] = biomeId;
        }
        return convertedPalette;
    }

    /**
     * Attaches each block entity's NBT to the block at its position; id, keepPacked and
     * coordinates are dropped, and a block with nothing left keeps no NBT.
     */
    private void loadBlockEntities(Section[] sections, Int2ObjectOpenHashMap<Block> entries, CompoundBinaryTag chunkData) {
        for (BinaryTag blockEntityTag : chunkData.getList("block_entities", BinaryTagTypes.COMPOUND)) {
            final CompoundBinaryTag blockEntity = (CompoundBinaryTag) blockEntityTag;

            final int x = blockEntity.getInt("x");
            final int y = blockEntity.getInt("y");
            final int z = blockEntity.getInt("z");
            final int index = CoordConversion.chunkBlockIndex(x, y, z);
            // A block already in entries keeps its palette handler; otherwise its state is read
            // from the section, with y >> 4 choosing the section and & 0xF the local coordinate.
            Block block = Objects.requireNonNullElseGet(entries.get(index), () -> Block.fromStateId(
                    sections[(y >> 4) - MIN_SECTION].blockPalette().get(x & 0xF, y & 0xF, z & 0xF)));

            // Load the block handler if the id is present
            if (blockEntity.get("id") instanceof StringBinaryTag blockEntityId) {
                // A present id replaces any handler taken from the block name, with a dummy
                // handler for ids that have none.
                final BlockHandler handler = MinecraftServer.getBlockManager().getHandlerOrDummy(blockEntityId.value());
                block = block.withHandler(handler);
            }

            // Remove anvil tags
            CompoundBinaryTag trimmedTag = CompoundBinaryTag.builder().put(blockEntity)
                    .remove("id").remove("keepPacked")
                    .remove("x").remove("y").remove("z")
                    .build();

            // Place block
            entries.put(index, trimmedTag.size() > 0 ? block.withNbt(trimmedTag) : block);
        }
    }
}
