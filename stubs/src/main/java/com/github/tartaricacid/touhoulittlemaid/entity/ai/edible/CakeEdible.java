// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.ai.edible.CakeEdible (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.ai.edible;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A maid eating a cake block: one slice per call, the last slice removes the cake. */
public class CakeEdible {
    /** True when the maid took a bite. */
    public boolean consume(EntityMaid maid, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof CakeBlock)) {
            return false;
        }
        int bites = state.getValue(CakeBlock.BITES);
        if (bites < CakeBlock.MAX_BITES) {
            maid.level().setBlock(pos, state.setValue(CakeBlock.BITES, bites + 1), Block.UPDATE_ALL);
        } else {
            maid.level().removeBlock(pos, false);
        }
        maid.heal(2.0F);
        maid.playSound(SoundEvents.GENERIC_EAT, 1.0F, 1.0F);
        return true;
    }
}
