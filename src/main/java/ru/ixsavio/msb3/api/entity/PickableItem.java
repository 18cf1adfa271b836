/*
 * Item entity that a player can pick up after a short delay. A global listener moves each
 * picked-up stack into the player's inventory.
 */
package ru.ixsavio.msb3.api.entity;

import java.time.temporal.ChronoUnit;

import net.minestom.server.MinecraftServer;
import net.minestom.server.entity.ItemEntity;
import net.minestom.server.entity.Player;
import net.minestom.server.event.item.PickupItemEvent;
import net.minestom.server.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class PickableItem extends ItemEntity {

    public PickableItem(@NotNull ItemStack itemStack) {
        super(itemStack);
        this.setPickable(true);
        // Merging is turned off so each dropped stack stays its own entity.
        this.setMergeable(false);
        this.setPickupDelay(500L, ChronoUnit.MILLIS);
    }

    /**
     * Call this once; each call adds another global listener.
     */
    public static void registerEvent() {
        MinecraftServer.getGlobalEventHandler().addListener(PickupItemEvent.class, event -> {
            // Pickups of other item entities, and pickups by entities that are not players, pass
            // through unchanged.
            if (!(event.getItemEntity() instanceof PickableItem)) return;
            var entity = event.getEntity();

            if (entity instanceof Player player) {
                var itemEntity = event.getItemEntity();
                var inv = player.getInventory();
                var item = itemEntity.getItemStack();

                // If the inventory cannot take the stack, the pickup is cancelled and the item
                // stays on the ground.
                if (!inv.addItemStack(item)) event.setCancelled(true);
            }
        });
    }
}
