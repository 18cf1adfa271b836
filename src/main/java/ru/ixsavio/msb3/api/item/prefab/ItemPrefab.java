/*
 * Defines an item kind by an identifier and a stack factory. Each stack it creates is stamped with
 * an identifier tag and, optionally, an NBT data tag. ItemPrefab.of maps a stack back to its
 * prefab through ItemPrefabManager. serialize reduces a stack to id, amount and data, and
 * SerializedPrefab.deserialize looks the id up again and calls create.
 */
package ru.ixsavio.msb3.api.item.prefab;

import java.util.Optional;
import java.util.function.Supplier;

import net.kyori.adventure.nbt.BinaryTag;
import net.minestom.server.item.ItemStack;
import net.minestom.server.tag.Tag;

import ru.ixsavio.msb3.api.item.ItemPrefabManager;

public class ItemPrefab {

    /**
     * These tags link a stack back to its prefab; a stack without the identifier tag belongs to no
     * prefab.
     */
    private static final Tag<String> TAG_IDENTIFIER = Tag.String("msb3_prefab_id");
    private static final Tag<BinaryTag> TAG_DATA = Tag.NBT("msb3_prefab_data");
    private final String identifier;
    protected final Supplier<ItemStack> factory;

    public ItemPrefab(String identifier, Supplier<ItemStack> factory) {
        this.identifier = identifier;
        this.factory = factory;
    }

    public static Optional<ItemPrefab> of(String identifier) {
        return ItemPrefabManager.getPrefab(identifier);
    }

    /**
     * Gives empty for null, for a stack without the identifier tag, and for an identifier that is
     * not registered.
     */
    public static Optional<ItemPrefab> of(ItemStack item) {
        if (item == null) return Optional.empty();
        if (!item.hasTag(TAG_IDENTIFIER)) return Optional.empty();

        return ItemPrefabManager.getPrefab(item.getTag(TAG_IDENTIFIER));
    }

    public final String getIdentifier() {
        return identifier;
    }

    public final boolean isOwn(ItemStack item) {
        // False for stacks from another prefab or from none.
        return item.hasTag(TAG_IDENTIFIER) && identifier.equals(item.getTag(TAG_IDENTIFIER));
    }

    /**
     * Amount and identifier are set over the factory's stack, overriding its amount. Null data
     * writes no data tag. For example, create() becomes create(1, null): one item with only the
     * identifier tag.
     */
    public final ItemStack create(int amount, BinaryTag data) {
        var builder = factory.get()
                .builder()
                .amount(amount)
                .set(TAG_IDENTIFIER, identifier);

        if (data != null) {
            builder.set(TAG_DATA, data);
        }

        return builder.build();
    }

    public final ItemStack create(int amount) {
        return create(amount, null);
    }

    public final ItemStack create() {
        return create(1);
    }

    /**
     * Reads only the data tag and does not check that the stack belongs to this prefab.
     */
    public final BinaryTag extractData(ItemStack item) {
        if (item.hasTag(TAG_DATA)) return item.getTag(TAG_DATA);
        return null;
    }

    /**
     * Null for null, air or unregistered stacks. For example, a stack of 16 created with data D
     * gives (id, 16, D).
     */
    public static SerializedPrefab serialize(ItemStack item) {
        if (item == null || item.isAir()) return null;

        var prefabOpt = of(item);
        if (prefabOpt.isEmpty()) return null;
        var prefab = prefabOpt.get();

        return new SerializedPrefab(prefab.getIdentifier(), item.amount(), prefab.extractData(item));
    }

    public record SerializedPrefab(String id, int amount, BinaryTag data) {

        /**
         * Uses the argument's fields, not this record's own, and gives null once the id is no
         * longer registered.
         */
        public ItemStack deserialize(SerializedPrefab serialized) {
            var prefabOpt = ItemPrefab.of(serialized.id);
            if (prefabOpt.isEmpty()) return null;
            var prefab = prefabOpt.get();

            return prefab.create(serialized.amount, serialized.data);
        }
    }
}
