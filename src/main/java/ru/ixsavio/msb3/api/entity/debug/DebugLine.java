/*
 * Draws a line segment as a thin block display. The block is stretched along its local Y axis to
 * the vector's length and rotated so that this axis follows the vector. spawn takes the vector
 * from start to end and places the entity at start, so the line runs from start toward end. The
 * update methods reshape or recolor an existing line in place.
 */
package ru.ixsavio.msb3.api.entity.debug;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import net.minestom.server.coordinate.Point;
import net.minestom.server.coordinate.Vec;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.metadata.display.BlockDisplayMeta;
import net.minestom.server.instance.Instance;
import net.minestom.server.instance.block.Block;

import ru.ixsavio.msb3.api.math.Quaternion;

@Log4j2
@Getter
public class DebugLine extends DebugRendererEntity {

    private Vec normalWithLength;
    private Block block;

    protected DebugLine(String layerName, Vec normalWithLength, Block block) {
        super(EntityType.BLOCK_DISPLAY, layerName);
        BlockDisplayMeta meta = getMeta();
        // These brightness values replace the ones set by the base constructor.
        meta.setBrightnessOverride(15);
        meta.setBrightness(15, 15);

        updateNormalWithLength(normalWithLength);
        updateBlock(block);
    }

    public void updateNormalWithLength(Vec newValue) {
        normalWithLength = newValue;
        BlockDisplayMeta meta = getMeta();
        // The cross-section is fixed at 0.1 by 0.1, and the height is the vector length. A vector
        // of (0, 3, 4) gives a height of 5.
        meta.setScale(new Vec(0.1, normalWithLength.length(), 0.1));
        // The rotation depends only on the normalized direction, so the vector's length affects
        // only the scale above.
        meta.setLeftRotation(Quaternion.DEFAULT.rotate(newValue.normalize()).toFloatArray());
    }

    public void updateBlock(Block block) {
        BlockDisplayMeta meta = getMeta();
        this.block = block;
        meta.setBlockState(block);
    }

    private BlockDisplayMeta getMeta() {
        return (BlockDisplayMeta) getEntityMeta();
    }

    public static DebugLine spawn(Instance instance, Point start, Point end, Block block, String layerName) {
        DebugLine entity = new DebugLine(layerName, Vec.fromPoint(end.sub(start)), block);
        entity.setInstance(instance, start);
        return entity;
    }
}
