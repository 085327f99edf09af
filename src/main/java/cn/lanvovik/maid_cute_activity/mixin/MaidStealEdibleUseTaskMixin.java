/*
 * Records which item a maid is trying to steal. At the head of MaidStealEdibleUseTask.handle, and
 * only for the TRY_STEAL action, it reads the block at the tracked position. It turns that block
 * into its item's default stack and passes the stack to MaidStatsHandler.noteEdibleBlock. The hook
 * is not cancellable and changes nothing in the task, so the original handle always runs
 * afterwards.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.MaidStatsHandler;

import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidStealEdibleUseTask;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.edible.MaidEdibleBlockAction;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 女仆尝试偷吃方块时，把该方块对应的物品记给 {@link MaidStatsHandler#noteEdibleBlock}。
 */
@Mixin(value = MaidStealEdibleUseTask.class, remap = false)
public abstract class MaidStealEdibleUseTaskMixin {

    @Inject(
            method = "handle(Lnet/minecraft/server/level/ServerLevel;"
                    + "Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;"
                    + "Lnet/minecraft/world/entity/ai/behavior/PositionTracker;"
                    + "Lcom/github/tartaricacid/touhoulittlemaid/entity/ai/edible/MaidEdibleBlockAction;)V",
            at = @At("HEAD"),
            remap = false)
    private void maidCuteActivity$noteEdibleBlock(ServerLevel world,
                                                  EntityMaid maid,
                                                  PositionTracker posWrapper,
                                                  MaidEdibleBlockAction action,
                                                  CallbackInfo ci) {
        // Other actions note nothing; only an attempted steal is recorded.
        if (action != MaidEdibleBlockAction.TRY_STEAL) return;
        BlockState state =
                world.getBlockState(posWrapper.currentBlockPosition());
        // What gets noted is the default stack of the block's item, not the block state itself.
        MaidStatsHandler.noteEdibleBlock(maid, state.getBlock().asItem().getDefaultInstance());
    }
}
