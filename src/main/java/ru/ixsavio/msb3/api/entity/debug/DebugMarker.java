/*
 * Creates a small block-display marker that turns to face the viewer. An optional text hologram is
 * nested at the same spawn position, and setScale resizes the block after construction.
 */
package ru.ixsavio.msb3.api.entity.debug;

import net.kyori.adventure.text.Component;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.coordinate.Vec;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.metadata.display.AbstractDisplayMeta;
import net.minestom.server.entity.metadata.display.BlockDisplayMeta;
import net.minestom.server.instance.block.Block;

public class DebugMarker extends DebugRendererEntity {

    public DebugMarker(String layerName, Block block) {
        super(EntityType.BLOCK_DISPLAY, layerName);
        BlockDisplayMeta meta = (BlockDisplayMeta) getEntityMeta();
        meta.setBlockState(block);
        meta.setBillboardRenderConstraints(AbstractDisplayMeta.BillboardConstraints.CENTER);
        // Shifting by half a block on each axis centres the unit block model on the entity
        // position instead of on its corner.
        meta.setTranslation(new Pos(-0.5, -0.5, -0.5));
        meta.setLeftRotation(new float[] { 0.33333f, 0.33333f, 0.33333f, 0.8f });
    }

    public DebugMarker(String layerName, Block block, Component text) {
        this(layerName, block);
        // The hologram is added without an offset, so it spawns and teleports at exactly the
        // marker's position.
        addNestedEntity(new DebugHologram(layerName, text));
    }

    public void setScale(double x, double y, double z) {
        BlockDisplayMeta meta = (BlockDisplayMeta) getEntityMeta();
        meta.setScale(new Vec(x, y ,z));
    }
}
