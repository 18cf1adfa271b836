/*
 * Actor behaviour contract: Actor checks canStart before switching to a queued action and calls
 * start and stop around it; AI calls tick.
 */
package ru.ixsavio.msb3.api.ai.action;

import ru.ixsavio.msb3.api.ai.Actor;
import ru.ixsavio.msb3.api.entity.EntityAI;

public interface Action {

    String getName();

    void start(Actor actor, EntityAI entity);

    void tick(Actor actor, EntityAI entity, long time);

    void stop(Actor actor, EntityAI entity);

    boolean canStart(Actor actor, EntityAI entity);
}
