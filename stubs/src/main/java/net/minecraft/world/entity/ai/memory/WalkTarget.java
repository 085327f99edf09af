// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.WalkTarget (only the members this mod calls).
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.phys.Vec3;

public class WalkTarget {
    private final PositionTracker target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(PositionTracker target, float speedModifier, int closeEnoughDist) {
        this.target = target; this.speedModifier = speedModifier; this.closeEnoughDist = closeEnoughDist;
    }

    public WalkTarget(Vec3 target, float speedModifier, int closeEnoughDist) {
        // The exact vector is kept here, unlike the game, which rounds it to a block whose centre
        // the tracker then gives.
        this(new BlockPosTracker(target), speedModifier, closeEnoughDist);
    }

    public PositionTracker getTarget() { return target; }
}
