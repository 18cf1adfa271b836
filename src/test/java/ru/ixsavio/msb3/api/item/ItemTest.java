/*
 * Tests item prefabs, the undroppable and static-slot tags, and ground item pickup on one shared
 * test server with one joined player. The sword prefab is registered before the server starts, and
 * a second prefab with the same id is rejected. Registering a prefab later throws
 * IllegalStateException. The player and client are static and shared by every test, so the
 * inventory is wiped before each test. Drop and swap go straight through Minestom's digging
 * listener. Clicks and movement go through the client's text commands, and asynchronous outcomes
 * are waited for with TestServer.await.
 */
package ru.ixsavio.msb3.api.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.nbt.StringBinaryTag;
import net.minestom.server.coordinate.Pos;
import net.minestom.server.coordinate.Vec;
import net.minestom.server.instance.block.BlockFace;
import net.minestom.server.item.ItemStack;
import net.minestom.server.item.Material;
import net.minestom.server.listener.PlayerDiggingListener;
import net.minestom.server.network.packet.client.play.ClientPlayerDiggingPacket;
import net.minestom.server.network.packet.client.play.ClientPlayerDiggingPacket.Status;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.ixsavio.msb3.TestServer;
import ru.ixsavio.msb3.api.entity.PickableItem;
import ru.ixsavio.msb3.api.item.prefab.ItemPrefab;
import ru.ixsavio.msb3.api.player.MsbPlayer;

import stubs.client.MinecraftClient;

/**
 * Item prefabs, the undroppable / static-slot tags and items picked up from the ground
 */
class ItemTest {

    /**
     * Prefab with id "test_sword". The supplier builds the base stack that each create call starts
     * from.
     */
    private static final ItemPrefab SWORD = new ItemPrefab("test_sword", () -> ItemStack.of(Material.IRON_SWORD));
    private static MinecraftClient client;
    private static MsbPlayer player;

    @BeforeAll
    static void start() {
        // Must run before TestServer.start, since the last check of
        // prefabCreatesRecognisesAndSerializes expects any registration after that point to throw
        // IllegalStateException. The next line shows that a duplicate id throws
        // IllegalArgumentException even when the item differs.
        ItemPrefabManager.register(SWORD);
        assertThrows(IllegalArgumentException.class, () -> ItemPrefabManager.register(new ItemPrefab("test_sword", () -> ItemStack.AIR)));
        TestServer.start();
        client = TestServer.join("Holder");
        player = TestServer.player("Holder");
    }

    @AfterAll
    static void leave() {
        client.close();
    }

    @BeforeEach
    void clear() {
        // The player is shared, so items left in the hands or slots by one test would otherwise
        // break the equality checks of the next.
        player.getInventory().clear();
    }

    @Test
    void prefabCreatesRecognisesAndSerializes() {
        // The data tag rides on the created stack. extractData returns it, and returns null for a
        // stack created without data.
        var data = StringBinaryTag.stringBinaryTag("blessed");
        var item = SWORD.create(1, data);
        assertSame(SWORD, ItemPrefab.of(item).orElseThrow());
        assertTrue(SWORD.isOwn(item));
        assertEquals(data, SWORD.extractData(item));
        assertNull(SWORD.extractData(SWORD.create()));

        var stack = SWORD.create(3);
        // Serializing keeps the prefab id, the amount and the data. Here a stack of 3 with no data
        // yields SerializedPrefab("test_sword", 3, null), and deserializing it gives back an equal
        // stack.
        var serialized = ItemPrefab.serialize(stack);
        assertEquals(new ItemPrefab.SerializedPrefab("test_sword", 3, null), serialized);
        assertEquals(stack, serialized.deserialize(serialized));

        // Same material as the prefab's base item, but not created by it. isOwn is false and
        // serialize gives null, as it does for air, so recognition does not rest on the material
        // alone.
        var foreign = ItemStack.of(Material.IRON_SWORD);
        assertFalse(SWORD.isOwn(foreign));
        assertNull(ItemPrefab.serialize(foreign));
        assertNull(ItemPrefab.serialize(ItemStack.AIR));
        assertThrows(IllegalStateException.class, () -> ItemPrefabManager.register(new ItemPrefab("late", () -> ItemStack.AIR)));
    }

    @Test
    void taggedItemsCannotBeDroppedNorSwapped() {
        var plain = ItemStack.of(Material.STONE);
        // Either tag on its own must block both actions: after a drop and a hand swap, the main
        // hand still holds the tagged item and the off hand stays empty.
        for (var tag : List.of(ItemUtil.TAG_UNDROPPABLE, ItemUtil.TAG_STATIC_SLOT)) {
            var item = plain.withTag(tag, true);
            player.setItemInMainHand(item);
            digging(Status.DROP_ITEM);
            digging(Status.SWAP_ITEM_HAND);
            assertEquals(item, player.getItemInMainHand());
            assertTrue(player.getItemInOffHand().isAir());
        }
        // Control case: without a tag the stone swaps into the off hand, and dropItem reports
        // success.
        player.setItemInMainHand(plain);
        digging(Status.SWAP_ITEM_HAND);
        assertEquals(plain, player.getItemInOffHand());
        assertTrue(player.dropItem(plain));
    }

    /**
     * Only the status varies. The position, face and sequence are constant because drop and swap
     * act on the held item.
     */
    private void digging(Status status) {
        PlayerDiggingListener.playerDiggingListener(new ClientPlayerDiggingPacket(status, Vec.ZERO, BlockFace.BOTTOM, 0), player);
    }

    @Test
    void staticSlotItemCannotBeMoved() throws InterruptedException {
        var fixed = ItemStack.of(Material.COMPASS).withTag(ItemUtil.TAG_STATIC_SLOT, true);
        var plain = ItemStack.of(Material.STONE);
        player.getInventory().setItemStack(0, fixed);
        player.getInventory().setItemStack(1, plain);

        // In the player inventory window, slots 36 and 37 are hotbar slots 0 and 1. Clicking the
        // compass must not lift it. Clicking the stone then lifts the stone onto the cursor.
        client.send("click 36");
        client.send("click 37");
        // Clicks arrive over the network, so the cursor holding the stone marks the moment both
        // have been handled. Only then is slot 0 checked for the compass.
        TestServer.await(() -> plain.equals(player.getInventory().getCursorItem()));
        assertEquals(fixed, player.getInventory().getItemStack(0));
    }

    @Test
    void walkingOntoItemPicksItUpAfterDelay() throws InterruptedException {
        var stack = ItemStack.of(Material.DIAMOND, 2);
        var item = new PickableItem(stack);
        item.setInstance(player.getInstance(), new Pos(4, 11, 4)).join();

        client.send("move 4 11 4");
        // After 250 ms the player already stands on the item, yet it must still be on the ground.
        // The test needs a pickup delay longer than that.
        Thread.sleep(250);
        assertFalse(item.isRemoved(), "picked before its delay");
        TestServer.await(item::isRemoved);
        // The whole stack of 2 must arrive unchanged in some slot, not split or merged.
        assertTrue(Arrays.asList(player.getInventory().getItemStacks()).contains(stack));
    }

    @Test
    void fullInventoryLeavesItemOnGround() throws InterruptedException {
        // Slots 0 to 35 hold full stacks of 64 stone, so an emerald has no free slot and cannot
        // merge into any stack.
        for (int slot = 0; slot < 36; slot++) player.getInventory().setItemStack(slot, ItemStack.of(Material.STONE, 64));
        var item = new PickableItem(ItemStack.of(Material.EMERALD));
        item.setInstance(player.getInstance(), player.getPosition()).join();

        // A full second with the item under the player must not pick it up.
        Thread.sleep(1000);
        assertFalse(item.isRemoved());
        // Freeing slot 5 makes it the only empty slot, so the pickup that follows must place the
        // emerald there.
        player.getInventory().setItemStack(5, ItemStack.AIR);
        TestServer.await(item::isRemoved);
        assertEquals(ItemStack.of(Material.EMERALD), player.getInventory().getItemStack(5));
    }
}
