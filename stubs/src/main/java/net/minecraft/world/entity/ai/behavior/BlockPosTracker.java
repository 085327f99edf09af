// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.BlockPosTracker (only the members this mod calls).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** A fixed block position. */
public class BlockPosTracker implements PositionTracker {
    private final BlockPos pos;
    private final Vec3 centre;

    public BlockPosTracker(BlockPos pos) { this.pos = pos.immutable(); this.centre = Vec3.atCenterOf(pos); }
    public BlockPosTracker(Vec3 v) { this.pos = BlockPos.containing(v.x, v.y, v.z); this.centre = v; }

    @Override public Vec3 currentPosition() { return centre; }
    @Override public BlockPos currentBlockPosition() { return pos; }
    @Override public boolean isVisibleBy(LivingEntity entity) { return true; }
}
