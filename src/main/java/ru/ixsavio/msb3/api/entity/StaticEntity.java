/*
 * Entity with gravity turned off; Spot pairs a position with a supplier that builds the entity to
 * place there.
 */
package ru.ixsavio.msb3.api.entity;

import java.util.function.Supplier;

import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.Entity;
import net.minestom.server.entity.EntityType;

import org.jetbrains.annotations.NotNull;

public class StaticEntity extends Entity {

    public StaticEntity(@NotNull EntityType entityType) {
        super(entityType);
        setNoGravity(true);
    }

    public record Spot(Pos pos, Supplier<StaticEntity> supplier) {}
}
