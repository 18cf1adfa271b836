/*
 * Hands out one shared paper stack whose item model is air, and builds the resource pack parts for
 * a blank-slot glyph. Those parts are a model textured with the blank slot image, a replacement
 * paper item model that switches to that model when custom model data is 1, and the image itself
 * read from the jar. getItem and compile do not depend on each other, and compile builds fresh
 * model objects on each call.
 */
package ru.ixsavio.msb3.api.item;

import java.util.Arrays;
import java.util.Collection;

import net.kyori.adventure.key.Key;
import net.minestom.server.item.ItemStack;
import net.minestom.server.item.Material;

import ru.ixsavio.msb3.api.boot.ServerBootstrap;
import ru.ixsavio.msb3.api.util.ResourceFromJar;

import team.unnamed.creative.base.Writable;
import team.unnamed.creative.model.ItemOverride;
import team.unnamed.creative.model.ItemPredicate;
import team.unnamed.creative.model.Model;
import team.unnamed.creative.model.ModelTexture;
import team.unnamed.creative.model.ModelTextures;
import team.unnamed.creative.part.ResourcePackPart;
import team.unnamed.creative.texture.Texture;

public class BlankSlotItem {

    /**
     * The image is read through the bootstrap class loader, and this one Writable backs the
     * texture of every compile call.
     */
    private static final Writable BLANK_SLOT_IMAGE_WRITABLE = ResourceFromJar.of(ServerBootstrap.CLASS_LOADER, "glyphs/defaults/blank_slot.png");
    /**
     * Null until the first getItem call, then the same stack is returned to every caller.
     */
    private static ItemStack stack;

    private BlankSlotItem() {}

    /**
     * Synchronized so that concurrent first calls create only one stack.
     */
    public static synchronized ItemStack getItem() {
        if (stack == null) {
            stack = ItemStack.builder(Material.PAPER).itemModel("minecraft:air").build();
        }

        return stack;
    }

    public static Collection<ResourcePackPart> compile() {
        // The same key names the blank model and is the reference for its single texture layer.
        var modelKey = Key.key("msb3", "blank_slot");
        var itemKey = Key.key("item/paper");

        var blankSlotModel = Model.model()
                .key(modelKey)
                .parent(Model.ITEM_GENERATED)
                .textures(ModelTextures.builder().layers(ModelTexture.ofKey(modelKey)).build())
                .build();
        // Replaces the paper item model: its own texture layer stays, and an override picks the
        // blank model when custom model data equals 1.
        var paperItemModel = Model.model()
                .key(itemKey)
                .parent(Model.ITEM_GENERATED)
                .textures(ModelTextures.builder().layers(ModelTexture.ofKey(itemKey)).build())
                .overrides(ItemOverride.of(modelKey, ItemPredicate.customModelData(1)))
                .build();
        var texture = Texture.texture(Key.key("msb3", "blank_slot.png"), BLANK_SLOT_IMAGE_WRITABLE);

        // Arrays.asList returns a fixed-size list, so callers cannot add or remove parts.
        return Arrays.asList(blankSlotModel, paperItemModel, texture);
    }
}
