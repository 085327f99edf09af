// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (only the members this mod calls).
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BuiltInRegistries {
    public static final Registry<Item> ITEM = new MappedRegistry<>(Registries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", "air"));
    public static final Registry<Block> BLOCK = new MappedRegistry<>(Registries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", "air"));
    public static final Registry<SoundEvent> SOUND_EVENT = new MappedRegistry<>(Registries.SOUND_EVENT);
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = new MappedRegistry<>(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new MappedRegistry<>(Registries.CREATIVE_MODE_TAB);

    /** Every registry above, by its registry name. */
    public static final Registry<Registry<?>> REGISTRY = new MappedRegistry<>(
            net.minecraft.resources.ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("minecraft", "root")));

    static {
        for (Registry<?> r : new Registry<?>[]{ITEM, BLOCK, SOUND_EVENT, BLOCK_ENTITY_TYPE, CREATIVE_MODE_TAB}) {
            Registry.register(REGISTRY, r.key().location(), r);
        }
        // The vanilla constants register themselves into the maps above when their classes load
        // (Blocks loads Items at its end, so block items see their blocks).
        net.minecraft.world.level.block.Blocks.bootstrap();
        net.minecraft.sounds.SoundEvents.bootstrap();
    }
}
