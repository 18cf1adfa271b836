/*
 * Defines a living entity that carries its own AI and movement follower. The AI ticks on each
 * server update while the entity is alive. Placing the entity in an instance cancels any pending
 * movement target, and once placement completes it activates the AI actor and restarts its current
 * action. Removal deactivates the actor, and kill delays removal to leave time for a death
 * animation.
 */
package ru.ixsavio.msb3.api.entity;

import java.time.Duration;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.Getter;
import lombok.Setter;

import net.minestom.server.coordinate.Pos;
import net.minestom.server.entity.Entity;
import net.minestom.server.entity.EntityType;
import net.minestom.server.entity.LivingEntity;
import net.minestom.server.entity.attribute.Attribute;
import net.minestom.server.event.EventDispatcher;
import net.minestom.server.event.entity.EntityAttackEvent;
import net.minestom.server.instance.Instance;
import net.minestom.server.utils.time.TimeUnit;

import org.jetbrains.annotations.NotNull;

import ru.ixsavio.msb3.api.ai.AI;
import ru.ixsavio.msb3.api.ai.movement.follower.GroundMovementFollower;
import ru.ixsavio.msb3.api.ai.movement.follower.MovementFollower;

public class EntityAI extends LivingEntity {

    /**
     * Milliseconds that kill waits before removing the entity; 0 or less removes it at once.
     */
    @Getter @Setter
    private int removalAnimationDelay = 1000;
    @Getter
    private final MovementFollower movementFollower;
    @Getter
    private final AI ai = new AI(this);

    public EntityAI(@NotNull EntityType entityType) {
        this(entityType, UUID.randomUUID());
    }

    public EntityAI(@NotNull EntityType entityType, @NotNull UUID uuid) {
        super(entityType, uuid);
        // Subclasses pick a different follower by overriding createMovementFollower.
        this.movementFollower = createMovementFollower();

        // Base walking speed; getMovementSpeed reads the attribute's final value, modifiers
        // included.
        this.getAttribute(Attribute.MOVEMENT_SPEED).setBaseValue(0.2);

        // Starts the entity at full health.
        this.heal();
    }

    @Override
    public void update(long time) {
        // The AI stops once the entity is dead, but the base update keeps running, for example
        // during the removal delay.
        if (!this.isDead()) this.ai.tick(time);
        super.update(time);
    }

    @Override
    public CompletableFuture<Void> setInstance(@NotNull Instance instance, @NotNull Pos spawnPosition) {
        // Drops a target left over from a previous placement before the entity moves to its new
        // location.
        if (this.ai.getMovementTarget() != null) this.ai.getMovementTarget().cancel();

        // Actor activation waits for the placement future, so the current action starts only once
        // the entity is in the world.
        return super.setInstance(instance, spawnPosition).thenRun(() -> {
            this.ai.getActor().setActive(true);
            final var action = this.ai.getActor().getCurrentAction();
            if (action != null) action.start(ai.getActor(), this);
        });
    }

    @Override
    public void kill() {
        super.kill();

        if (this.removalAnimationDelay > 0) {
            // With the default 1000, removal happens one second after death.
            scheduleRemove(Duration.of(removalAnimationDelay, TimeUnit.MILLISECOND));
        } else {
            this.remove();
        }
    }

    public void attack(Entity target, boolean swingHand) {
        if (swingHand) swingMainHand();

        // A null target throws before any event fires; this method only dispatches the event, and
        // any damage is left to its listeners.
        EntityAttackEvent attackEvent = new EntityAttackEvent(this, Objects.requireNonNull(target));
        EventDispatcher.call(attackEvent);
    }

    public void attack(Entity target) {
        attack(target, false);
    }

    @Override
    protected void remove(boolean permanent) {
        super.remove(permanent);
        // Stops the actor after removal; a later setInstance reactivates it.
        this.ai.getActor().setActive(false);
    }

    public double getJumpHeight() {
        // Fixed jump height in blocks, which subclasses may override.
        return 1.1;
    }

    public double getMovementSpeed() {
        return this.getAttribute(Attribute.MOVEMENT_SPEED).getValue();
    }

    protected MovementFollower createMovementFollower() {
        return new GroundMovementFollower(this);
    }
}
