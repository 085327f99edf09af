/*
 * A red bed block built on the vanilla bed. It is soft, emits no break particles and does not
 * occlude neighbouring faces. When broken on the server it removes its matching other half without
 * drops, and each half creates a block entity whose renderer draws it.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.material.MapColor;

/**
 * 酒狐毛床方块。
 * <p>
 * 基于原版床，破坏时一并移除另一半，
 * 外观由对应的方块实体渲染器绘制。
 */
public class WineFoxFurBedBlock extends BedBlock {

    public WineFoxFurBedBlock() {
        // A strength of 0.2 makes the bed break almost instantly. noOcclusion keeps neighbouring
        // faces visible, since the block entity renderer draws the shape.
        super(DyeColor.RED, BlockBehaviour.Properties.of()
                .mapColor(MapColor.COLOR_RED)
                .sound(SoundType.WOOD)
                .strength(0.2F)
                .noOcclusion());
    }

    /**
     * 破坏时不产生粒子。
     */
    @Override
    protected void spawnDestroyParticles(Level level, Player player, BlockPos pos, BlockState state) {
    }

    /**
     * 破坏床方块的另一半。
     */
    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        if (!level.isClientSide) {
            BedPart part = state.getValue(PART);
            // The foot's partner lies in the FACING direction and the head's lies opposite it; for
            // example, a foot facing north has its head one block north.
            Direction otherDir = (part == BedPart.FOOT)
                    ? state.getValue(FACING)
                    : state.getValue(FACING).getOpposite();
            BlockPos otherPos = pos.relative(otherDir);
            BlockState otherState = level.getBlockState(otherPos);
            // Removes the neighbour only if it is this same bed block with the opposite part, so
            // an unrelated block or a second foot stays untouched.
            if (otherState.is(this) && otherState.getValue(PART) != part) {
                // Flag 35 is 1|2|32: it notifies neighbours, sends the change to clients, and
                // suppresses drops from the removed half.
                level.setBlock(otherPos, Blocks.AIR.defaultBlockState(), 35);
            }
        }
        // super.playerWillDestroy is not called, so only the removal above runs here before the
        // block is returned unchanged.
        return state;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WineFoxFurBedBlockEntity(pos, state);
    }
}
