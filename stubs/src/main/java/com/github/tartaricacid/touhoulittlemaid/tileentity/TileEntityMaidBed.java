// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityMaidBed (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.tileentity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** The block entity of a maid bed (marks the bed's position). */
public class TileEntityMaidBed extends BlockEntity {
    public static final BlockEntityType<TileEntityMaidBed> TYPE = BlockEntityType.Builder.of(TileEntityMaidBed::new).build(null);

    public TileEntityMaidBed(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }
}
