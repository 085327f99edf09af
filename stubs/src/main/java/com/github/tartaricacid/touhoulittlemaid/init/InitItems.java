// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.init.InitItems (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.init;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** TLM items this mod refers to (registered in the item registry when first used). */
public class InitItems {
    private static final Item SMART_SLAB_EMPTY_ITEM = Registry.register(BuiltInRegistries.ITEM,
            ResourceLocation.fromNamespaceAndPath("touhou_little_maid", "smart_slab_empty"), new Item(new Item.Properties()));

    public static final Supplier<Item> SMART_SLAB_EMPTY = () -> SMART_SLAB_EMPTY_ITEM;
}
