// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.RandomStroll (only the members this mod calls).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.phys.Vec3;

import java.util.function.Function;
import java.util.function.Predicate;

/** Wandering: when allowed, picks a nearby spot, remembers it as the walk target and walks there. */
public class RandomStroll {
    private static final int MAX_XZ_DIST = 10;

    public static OneShot<PathfinderMob> stroll(float speed) { return stroll(speed, true); }

    public static OneShot<PathfinderMob> stroll(float speed, boolean mayStrollFromWater) {
        return strollFlyOrSwim(speed, RandomStroll::getTargetLandPos, mayStrollFromWater ? mob -> true : mob -> !mob.isInWater());
    }

    private static OneShot<PathfinderMob> strollFlyOrSwim(float speed, Function<PathfinderMob, Vec3> target,
                                                          Predicate<PathfinderMob> canStroll) {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, PathfinderMob mob, long gameTime) {
                // A walk target that is already remembered does not block a new one in this stub,
                // unlike the game, which strolls only when none is held.
                if (!canStroll.test(mob)) return false;
                Vec3 pos = target.apply(mob);
                if (pos == null) {
                    mob.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                    return true;
                }
                mob.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(pos, speed, 0));
                // This stub starts navigation itself, while in the game this behaviour only sets
                // the walk target and another behaviour walks the mob there.
                mob.getNavigation().moveTo(pos.x, pos.y, pos.z, speed);
                return true;
            }
        };
    }

    private static Vec3 getTargetLandPos(PathfinderMob mob) {
        var r = mob.getRandom();
        // Same height: the ground is not searched.
        return mob.position().add(r.nextInt(2 * MAX_XZ_DIST + 1) - MAX_XZ_DIST, 0, r.nextInt(2 * MAX_XZ_DIST + 1) - MAX_XZ_DIST);
    }
}
