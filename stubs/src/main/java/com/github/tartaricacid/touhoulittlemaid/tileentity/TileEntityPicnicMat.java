// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityPicnicMat (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.tileentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/** One block of a picnic mat; every block knows the mat's centre, whose handler holds the food (9 slots). */
public class TileEntityPicnicMat extends BlockEntity {
    public static final BlockEntityType<TileEntityPicnicMat> TYPE = BlockEntityType.Builder.of(TileEntityPicnicMat::new).build(null);

    private final ItemStackHandler handler = new ItemStackHandler(9);
    private BlockPos centerPos = BlockPos.ZERO;

    public TileEntityPicnicMat(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public BlockPos getCenterPos() {
        return centerPos;
    }

    public void setCenterPos(BlockPos centerPos) {
        this.centerPos = centerPos;
    }

    public ItemStackHandler getHandler() {
        return handler;
    }

    /** Marks the mat changed after its items were edited. */
    public void refresh() {
        setChanged();
    }
}
