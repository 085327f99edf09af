// Stand-in for Minecraft's net.minecraft.world.item.Items (only the members this mod calls).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

public class Items {
    // Common ("c") tags as NeoForge names them; equal to Tags.Items.* by name.
    private static final TagKey<Item> C_INGOTS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "ingots"));
    private static final TagKey<Item> C_GEMS = TagKey.create(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("c", "gems"));

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread",
            new Item(new Item.Properties().food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6F).build())));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    /**
     * A plain item here; in the game poppy is a BlockItem, so Item.BY_BLOCK gets no poppy entry
     * from this.
     */
    public static final Item POPPY = register("poppy", new Item(new Item.Properties())); // maidDeathDropsItems default
    public static final Item BRUSH = register("brush", new Item(new Item.Properties().durability(64)));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()), C_GEMS);
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()), C_GEMS);
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()), C_GEMS);
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()), C_GEMS);
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()), C_INGOTS);
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()), C_INGOTS);
    public static final Item IRON_SWORD = register("iron_sword", new Item(new Item.Properties().durability(250)), ItemTags.SWORDS);
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)), ItemTags.SWORDS);
    public static final Item LEAD = register("lead", new Item(new Item.Properties()));
    public static final Item SHEARS = register("shears", new Item(new Item.Properties().durability(238)));
    public static final Item SAND = register("sand", new BlockItem(Blocks.SAND, new Item.Properties()));
    /**
     * Stacks to 64 here; the game's cake stacks to 1.
     */
    public static final Item CAKE = register("cake", new BlockItem(Blocks.CAKE, new Item.Properties()));
    /**
     * Stacks to 64 here; the game's music discs stack to 1.
     */
    public static final Item MUSIC_DISC_CAT = register("music_disc_cat", new Item(new Item.Properties())); // moreDanceItem default

    /** Loading this class registers the constants above. */
    public static void bootstrap() {}

    @SafeVarargs
    private static Item register(String name, Item item, TagKey<Item>... tags) {
        java.util.Collections.addAll(item.tags, tags);
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", name), item);
    }
}
