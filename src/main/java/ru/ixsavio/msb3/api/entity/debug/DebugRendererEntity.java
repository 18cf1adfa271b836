/*
 * Base class for debug display entities that carry a layer name and a list of nested child
 * entities that follow the parent. Children are only recorded when added. They enter the instance
 * after the parent's own setInstance completes, each at the parent position plus its offset, and
 * are teleported the same way whenever the parent teleports. Spawning is undone with remove() when
 * Debug.isEnabled() is false, and removing the parent removes every child.
 */
package ru.ixsavio.msb3.api.entity.debug;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.Getter;

import net.minestom.server.coordinate.Point;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.Entity;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.metadata.display.AbstractDisplayMeta;
import net.minestom.server.instance.Instance;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import ru.ixsavio.msb3.api.debug.Debug;
import ru.ixsavio.msb3.api.entity.OffsetPosition;

@Getter
public class DebugRendererEntity extends Entity implements OffsetPosition {

    private final String layerName;
    private final List<Entity> nestedEntities = new ArrayList<>();
    /**
     * The offset this entity gets when nested under another DebugRendererEntity. It defaults to
     * zero, so such a child sits at the parent position.
     */
    private Point offsetPosition = Pos.ZERO;

    public DebugRendererEntity(@NotNull EntityType entityType, String layerName) {
        super(entityType);
        this.layerName = layerName;
        setNoGravity(true);

        // Only display entities receive these brightness values, and subclasses such as DebugLine
        // overwrite them afterward.
        if (getEntityMeta() instanceof AbstractDisplayMeta meta) {
            meta.setBrightnessOverride(1);
            meta.setBrightness(15, 15);
        }
    }

    public void addNestedEntity(Entity entity) {
        nestedEntities.add(entity);
    }

    public void addNestedEntity(Entity entity, Point offset) {
        // The offset is stored only on children implementing OffsetPosition. Other entities are
        // placed at the parent position itself.
        if (entity instanceof OffsetPosition target) target.setOffsetPosition(offset);
        nestedEntities.add(entity);
    }

    @Override
    public @NotNull CompletableFuture<Void> setInstance(@NotNull Instance instance, @NotNull Pos spawnPosition) {
        return super.setInstance(instance, spawnPosition).thenRun(() -> {
            // The check runs after the parent has joined the instance, so when debugging is off
            // the parent is removed again and no child is spawned.
            if (!Debug.isEnabled()) {
                remove();
                return;
            }

            for (Entity entity : nestedEntities) {
                if (entity instanceof OffsetPosition offsetPosition) {
                    entity.setInstance(instance, spawnPosition.add(offsetPosition.getOffsetPosition()));
                }
                else entity.setInstance(instance, spawnPosition);
            }
        });
    }

    @Override
    public @NotNull CompletableFuture<Void> teleport(@NotNull Pos position, long @Nullable [] chunks, int flags, boolean shouldConfirm) {
        // Children move only after the parent's teleport completes, and they use the same chunks,
        // flags and confirmation setting.
        return super.teleport(position, chunks, flags, shouldConfirm).thenRun(() -> {
            for (Entity entity : nestedEntities) {
                if (entity instanceof OffsetPosition offsetPosition) {
                    entity.teleport(position.add(offsetPosition.getOffsetPosition()),chunks, flags, shouldConfirm);
                }
                else entity.teleport(position, chunks, flags, shouldConfirm);
            }
        });
    }

    @Override
    public void remove() {
        super.remove();
        // The list is not cleared, so the same children remain attached after removal.
        for (Entity entity: nestedEntities) {
            entity.remove();
        }
    }

    @Override
    public void setOffsetPosition(Point offset) {
        offsetPosition = offset;
    }
}
