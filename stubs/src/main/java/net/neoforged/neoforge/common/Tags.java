// Stand-in for NeoForge's net.neoforged.neoforge.common.Tags (only the members this mod calls).
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

/** The common ("c" namespace) tags. */
public class Tags {
    public static class Items {
        public static final TagKey<Item> INGOTS = tag("ingots");
        public static final TagKey<Item> GEMS = tag("gems");
        public static final TagKey<Item> RAW_MATERIALS = tag("raw_materials");

        private static TagKey<Item> tag(String name) {
            return TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", name));
        }
    }
}
