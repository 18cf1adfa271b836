/*
 * Registers global listeners, at most once, that keep flagged items in place. A stack with the
 * undroppable or static-slot tag set to true cannot be dropped or moved between hands. Clicking a
 * static-slot stack in an inventory is cancelled. The tags are public so other code can mark
 * stacks with them.
 */
package ru.ixsavio.msb3.api.item;

import lombok.experimental.UtilityClass;

import net.minestom.server.MinecraftServer;
import net.minestom.server.event.inventory.InventoryPreClickEvent;
import net.minestom.server.event.item.ItemDropEvent;
import net.minestom.server.event.player.PlayerSwapItemEvent;
import net.minestom.server.tag.Tag;

@UtilityClass
public class ItemUtil {

    /**
     * Guard read and written inside the synchronized init, so repeated or concurrent calls
     * register the listeners only once.
     */
    private static boolean initialized = false;

    /**
     * Each tag counts only when it is present and true; a tag set to false has no effect.
     */
    public final Tag<Boolean> TAG_UNDROPPABLE = Tag.Boolean("msb3_undroppable");
    public final Tag<Boolean> TAG_STATIC_SLOT = Tag.Boolean("msb3_static_slot");

    public synchronized void init() {
        if (initialized) {
            return;
        }

        initialized = true;

        MinecraftServer.getGlobalEventHandler()
                .addListener(ItemDropEvent.class, event -> {
                    /* Items drop prevent block */
                    var item = event.getItemStack();

                    var undroppable = false;
                    // getTag is read only after hasTag, so a missing tag never reaches the boolean
                    // test.
                    if (item.hasTag(TAG_UNDROPPABLE) && item.getTag(TAG_UNDROPPABLE)) {
                        undroppable = true;
                    }

                    if (item.hasTag(TAG_STATIC_SLOT) && item.getTag(TAG_STATIC_SLOT)) {
                        undroppable = true;
                    }

                    if (undroppable) {
                        event.setCancelled(true);
                    }
                })
                .addListener(PlayerSwapItemEvent.class, event -> {
                    /* Items swap hand block */
                    var item = event.getOffHandItem();
                    var leavingOffHand = event.getMainHandItem();

                    var unswappable = false;
                    // && binds tighter than ||, so each side is its own present-and-true check.
                    // Both hand items are tested, so a flagged item on either side blocks the
                    // swap.
                    if (item.hasTag(TAG_UNDROPPABLE) && item.getTag(TAG_UNDROPPABLE)
                            || leavingOffHand.hasTag(TAG_UNDROPPABLE) && leavingOffHand.getTag(TAG_UNDROPPABLE)) {
                        unswappable = true;
                    }

                    if (item.hasTag(TAG_STATIC_SLOT) && item.getTag(TAG_STATIC_SLOT)
                            || leavingOffHand.hasTag(TAG_STATIC_SLOT) && leavingOffHand.getTag(TAG_STATIC_SLOT)) {
                        unswappable = true;
                    }

                    if (unswappable) {
                        event.setCancelled(true);
                    }
                })
                .addListener(InventoryPreClickEvent.class, event -> {
                    /* Item move prevent block */
                    var inSlot = event.getClickedItem();

                    // Only the static-slot tag is checked here: an item that is only undroppable
                    // can still be clicked and moved.
                    if (inSlot.hasTag(TAG_STATIC_SLOT) && inSlot.getTag(TAG_STATIC_SLOT)) {
                        event.setCancelled(true);
                    }
                });
    }
}
