package ru.ixsavio.msb3.api.entity.rule;

import net.minestom.server.entity.Entity;

/**
 * A single-method interface, so a lambda can implement it; canView returns true when the entity is
 * accepted.
 */
public interface PlayerViewerRule {

    boolean canView(Entity entity);
}
