/*
 * Builds a block-display debug box scaled to the given size. Its optional text hologram is
 * attached as a nested entity, so the label spawns, moves and is removed together with the box.
 */
package ru.ixsavio.msb3.api.entity.debug;

import net.kyori.adventure.text.Component;
import net.minestom.server.coordinate.Point;
import net.minestom.server.coordinate.Vec;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.metadata.display.BlockDisplayMeta;
import net.minestom.server.instance.block.Block;

public class DebugCollider extends DebugRendererEntity {

    private DebugHologram hologram;

    public DebugCollider(String layerName, Block block, Point size) {
        super(EntityType.BLOCK_DISPLAY, layerName);
        BlockDisplayMeta meta = (BlockDisplayMeta) getEntityMeta();
        meta.setScale(Vec.fromPoint(size));
        meta.setBlockState(block);
    }

    public DebugCollider(String layerName, Block block, Point size, Component text) {
        this(layerName, block, size);
        BlockDisplayMeta meta = (BlockDisplayMeta) getEntityMeta();
        // The hologram's offset is half the scale, so a size of (2, 4, 2) places the text at (1,
        // 2, 1) from the box's spawn position, the middle of the scaled block.
        addNestedEntity(hologram = new DebugHologram(layerName, text), meta.getScale().div(2d));
    }
}
