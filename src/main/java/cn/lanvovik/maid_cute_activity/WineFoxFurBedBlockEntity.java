/*
 * A block entity with no data of its own, bound to the fur bed type from ModBlocks so each placed
 * bed gets a renderer hook.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class WineFoxFurBedBlockEntity extends BlockEntity {
    public WineFoxFurBedBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlocks.WINE_FOX_FUR_BED_ENTITY.get(), pos, blockState);
    }
}
