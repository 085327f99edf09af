// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.PositionTracker (only the members this mod calls).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public interface PositionTracker {
    Vec3 currentPosition();

    BlockPos currentBlockPosition();

    boolean isVisibleBy(LivingEntity entity);
}
