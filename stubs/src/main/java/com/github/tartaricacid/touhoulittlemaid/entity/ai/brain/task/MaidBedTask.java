// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task.MaidBedTask (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.ai.brain.task;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.init.InitEntities;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityMaidBed;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** Sends a maid to the nearest maid bed within her restrict radius (at most 16) and lets her sleep there. */
public class MaidBedTask {
    /** One run: find a bed, remember it as TARGET_POS, start sleeping on it. */
    public void run(ServerLevel level, EntityMaid maid, long gameTime) {
        BlockPos bed = findBed(level, maid);
        if (bed == null) {
            return;
        }
        maid.getBrain().setMemory(InitEntities.TARGET_POS.get(), new BlockPosTracker(bed));
        start(level, maid, gameTime);
    }

    protected BlockPos findBed(ServerLevel level, EntityMaid maid) {
        int range = (int) Math.min(maid.getRestrictRadius(), 16);
        BlockPos center = maid.blockPosition();
        BlockPos nearest = null;
        double nearestSq = Double.MAX_VALUE;
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -range; dx <= range; dx++) {
                for (int dz = -range; dz <= range; dz++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    if (level.getBlockEntity(pos) instanceof TileEntityMaidBed) {
                        double distSq = pos.distSqr(center);
                        if (distSq < nearestSq) {
                            nearestSq = distSq;
                            nearest = pos;
                        }
                    }
                }
            }
        }
        return nearest;
    }

    protected void start(ServerLevel level, EntityMaid maid, long gameTime) {
        Optional<PositionTracker> target = maid.getBrain().getMemory(InitEntities.TARGET_POS.get());
        if (target.isEmpty()) {
            return;
        }
        BlockPos pos = target.get().currentBlockPosition();
        if (level.getBlockEntity(pos) instanceof TileEntityMaidBed) {
            maid.startSleeping(pos);
        }
        maid.getBrain().eraseMemory(InitEntities.TARGET_POS.get());
        maid.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }
}
