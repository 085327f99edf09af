/*
 * Lets MaidBedTask use WineFoxFurBedBlock beds. After findBed returns, a separate scan looks for
 * the nearest unoccupied head part of such a bed around the maid. It replaces the result when that
 * bed is closer or when the original found nothing. Later, when start runs with TARGET_POS on such
 * a free bed head, the maid is put to sleep there directly, the target, walk and look memories are
 * erased, and the original start is cancelled. Both hooks apply the same three checks: the block
 * type, the HEAD part and OCCUPIED being false.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.WineFoxFurBedBlock;

import com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidBedTask;
import com.github.tartaricacid.touhoulittlemaid.init.InitEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

/**
 * 女仆床任务对 {@link WineFoxFurBedBlock} 的兼容：
 *
 *   1. {@code findBed()/RETURN}：原扫描完后再独立扫描一次附近空闲的 Wine Fox Fur 床头，
 *      与原结果比较，哪个更近用哪个。
 *   2. {@code start()/HEAD}：目标位置是空闲的 Wine Fox Fur 床头时，直接让女仆入睡并清理
 *      相关 AI 记忆，取消原本的 start。
 */
@org.spongepowered.asm.mixin.Mixin(value = MaidBedTask.class, remap = false)
public abstract class MaidBedTaskWineFoxFurMixin {

    // -------- 寻床 ---------

    /**
     * 在原 findBed 返回之后扫描最近的 Wine Fox Fur 床；原结果为空或更远时改用它。
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "findBed(" +
                "Lnet/minecraft/server/level/ServerLevel;" +
                "Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;" +
            ")Lnet/minecraft/core/BlockPos;",
            at = @org.spongepowered.asm.mixin.injection.At("RETURN"),
            cancellable = true,
            remap = false)
    private void mca$alsoFindWineFoxFurBed(ServerLevel level,
                                           com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid maid,
                                           org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<BlockPos> cir) {
        // This is the value the original findBed is about to return; it is null when that method
        // found no bed.
        BlockPos original = cir.getReturnValue();
        BlockPos wineFox = scanNearestWineFoxFurBed(level, maid);
        // With no fur bed nearby, the original result stands, null included.
        if (wineFox == null) return;
        if (original == null) {
            cir.setReturnValue(wineFox);
            return;
        }
        // Both are squared block distances from the maid's block position, and the strict
        // comparison keeps the original bed on a tie. Example: an original bed 3 blocks east gives
        // 9, and a fur bed 2 north and 1 up gives 5, so the fur bed is chosen.
        if (wineFox.distSqr(maid.blockPosition()) < original.distSqr(maid.blockPosition())) {
            cir.setReturnValue(wineFox);
        }
    }

    // -------- 实际让女仆睡上这些床 ---------

    /**
     * HEAD 取消 start()：TARGET_POS 指向空闲的 Wine Fox Fur 床头时，
     * 直接在本地完成入睡 + AI 记忆清理。
     */
    @org.spongepowered.asm.mixin.injection.Inject(
            method = "start(Lnet/minecraft/server/level/ServerLevel;" +
                    "Lcom/github/tartaricacid/touhoulittlemaid/entity/passive/EntityMaid;" +
                    "J)V",
            at = @org.spongepowered.asm.mixin.injection.At("HEAD"),
            cancellable = true,
            remap = false)
    private void mca$startSleepOnWineFoxFurBed(ServerLevel level,
                                               com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid maid,
                                               long gameTime,
                                               org.spongepowered.asm.mixin.injection.callback.CallbackInfo ci) {
        // Start is taken over only when TARGET_POS is set; with no target the original start runs.
        java.util.Optional<PositionTracker> target = maid.getBrain().getMemory(InitEntities.TARGET_POS.get());
        if (target.isEmpty()) return;
        BlockPos pos = target.get().currentBlockPosition();
        BlockState blockState = level.getBlockState(pos);
        if (!(blockState.getBlock() instanceof WineFoxFurBedBlock)) return;
        if (blockState.getValue(BedBlock.PART) != BedPart.HEAD) return;
        // Targets that are not fur beds, are foot parts or are occupied fall through to the
        // original start unchanged.
        if (blockState.getValue(BedBlock.OCCUPIED)) return;

        maid.startSleeping(pos);
        // 额外设置位置，让 sleeping pose 精确对齐床顶
        maid.setPos(pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5);
        // Erasing TARGET_POS, WALK_TARGET and LOOK_TARGET leaves the brain with no pending bed,
        // walk or look target once the maid is asleep.
        maid.getBrain().eraseMemory(InitEntities.TARGET_POS.get());
        maid.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
        maid.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.LOOK_TARGET);
        // Cancelling skips the original start entirely for fur beds.
        ci.cancel();
    }

    @org.spongepowered.asm.mixin.Unique
    private static BlockPos scanNearestWineFoxFurBed(ServerLevel level,
                                                     com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid maid) {
        // The scan radius is the restrict radius truncated to an int. Zero or negative means no
        // scan, and the radius is capped at 24. At 24 the box is 49 by 49 columns over 5 layers
        // (dy from -2 to 2), which is 12005 positions.
        int range = (int) maid.getRestrictRadius();
        if (range <= 0) return null;
        range = Math.min(range, 24);
        BlockPos maidPos = maid.blockPosition();
        BlockPos.MutableBlockPos scanPos = new BlockPos.MutableBlockPos();
        BlockPos nearest = null;
        double nearestSq = Double.MAX_VALUE;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -range; dx <= range; dx++) {
                for (int dz = -range; dz <= range; dz++) {
                    scanPos.set(maidPos.getX() + dx, maidPos.getY() + dy, maidPos.getZ() + dz);
                    // Positions that are not loaded are skipped rather than read.
                    if (!level.isLoaded(scanPos)) continue;
                    BlockState state = level.getBlockState(scanPos);
                    if (!(state.getBlock() instanceof WineFoxFurBedBlock)) continue;
                    if (state.getValue(BedBlock.PART) != BedPart.HEAD) continue;
                    if (state.getValue(BedBlock.OCCUPIED)) continue;
                    // The strict comparison keeps the first candidate found on a tie, in dy, then
                    // dx, then dz order.
                    double distSq = scanPos.distSqr(maidPos);
                    if (distSq < nearestSq) {
                        nearestSq = distSq;
                        // immutable() takes a fixed copy of the mutable cursor, which is
                        // overwritten on the next iteration.
                        nearest = scanPos.immutable();
                    }
                }
            }
        }
        return nearest;
    }
}
