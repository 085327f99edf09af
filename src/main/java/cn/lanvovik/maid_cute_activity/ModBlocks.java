/*
 * Registers the wine fox fur bed block and its block entity type under the "maid_cute_activity"
 * namespace through two deferred registers, which register attaches to the mod event bus.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(BuiltInRegistries.BLOCK, "maid_cute_activity");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "maid_cute_activity");

    public static final DeferredHolder<Block, WineFoxFurBedBlock> WINE_FOX_FUR_BED = BLOCKS.register("winefoxfur_bed", WineFoxFurBedBlock::new);
    /**
     * The supplier calls WINE_FOX_FUR_BED.get(), so it can only run after blocks are registered;
     * the bed block is the only valid block for this type, and build(null) passes no data-fixer
     * type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<WineFoxFurBedBlockEntity>> WINE_FOX_FUR_BED_ENTITY = BLOCK_ENTITY_TYPES.register("winefoxfur_bed", () -> BlockEntityType.Builder.of(WineFoxFurBedBlockEntity::new, WINE_FOX_FUR_BED.get()).build(null));

    private ModBlocks() {
    }

    public static void register(IEventBus modEventBus) {
        // Both registers must be attached before registration runs, or the holders above stay
        // unbound and their get() calls fail.
        BLOCKS.register(modEventBus);
        BLOCK_ENTITY_TYPES.register(modEventBus);
    }
}
