// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidStealEdibleUseTask (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task;

import com.github.tartaricacid.touhoulittlemaid.entity.ai.edible.CakeEdible;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.edible.MaidEdibleBlockAction;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.level.block.CakeBlock;
import net.minecraft.world.level.block.state.BlockState;

/** A maid at an edible block (cake) eats from it; a stolen bite counts as STEAL_EDIBLE_BLOCK favorability. */
public class MaidStealEdibleUseTask {
    public void handle(ServerLevel world, EntityMaid maid, PositionTracker posWrapper, MaidEdibleBlockAction action) {
        BlockState state = world.getBlockState(posWrapper.currentBlockPosition());
        if (!(state.getBlock() instanceof CakeBlock)) {
            return;
        }
        if (new CakeEdible().consume(maid, posWrapper.currentBlockPosition(), state)
                && action == MaidEdibleBlockAction.TRY_STEAL) {
            maid.getFavorabilityManager().apply(Type.STEAL_EDIBLE_BLOCK);
        }
    }
}
