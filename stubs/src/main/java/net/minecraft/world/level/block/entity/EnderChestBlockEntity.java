// Stand-in for Minecraft's net.minecraft.world.level.block.entity.EnderChestBlockEntity (only the members this mod calls).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlockEntity extends BlockEntity {
    public EnderChestBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.ENDER_CHEST, pos, state); }
}
