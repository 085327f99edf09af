// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.passive.SchedulePos (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** A maid's schedule places (work, idle, sleep) and the dimension they are in. */
public class SchedulePos {
    private BlockPos workPos;
    private BlockPos idlePos;
    private BlockPos sleepPos;
    private ResourceLocation dimension;

    public SchedulePos(BlockPos pos, ResourceLocation dimension) {
        this.workPos = pos;
        this.idlePos = pos;
        this.sleepPos = pos;
        this.dimension = dimension;
    }

    public BlockPos getWorkPos() {
        return workPos;
    }

    public void setWorkPos(BlockPos workPos) {
        this.workPos = workPos;
    }

    public BlockPos getIdlePos() {
        return idlePos;
    }

    public void setIdlePos(BlockPos idlePos) {
        this.idlePos = idlePos;
    }

    public BlockPos getSleepPos() {
        return sleepPos;
    }

    public void setSleepPos(BlockPos sleepPos) {
        this.sleepPos = sleepPos;
    }

    public ResourceLocation getDimension() {
        return dimension;
    }

    public void setDimension(ResourceLocation dimension) {
        this.dimension = dimension;
    }

    /** Home mode centred on pos: all three places become pos, in the maid's current dimension, and she stays around it. */
    public void setHomeModeEnable(EntityMaid maid, BlockPos pos) {
        this.workPos = pos;
        this.idlePos = pos;
        this.sleepPos = pos;
        this.dimension = maid.level().dimension().location();
        maid.restrictTo(pos, (int) maid.getRestrictRadius());
    }
}
