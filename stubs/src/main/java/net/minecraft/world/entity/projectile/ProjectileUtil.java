// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil (only the members this mod calls).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.Optional;
import java.util.function.Predicate;

public class ProjectileUtil {
    /** The nearest entity in the box (not the shooter, passing the filter) whose inflated box the segment from -> to crosses. */
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, float inflate) {
        double best = Double.MAX_VALUE;
        Entity hit = null;
        Vec3 hitPos = null;
        for (Entity e : level.getEntities(shooter, box, filter)) {
            Optional<Vec3> clip = e.getBoundingBox().inflate(inflate).clip(from, to);
            if (clip.isPresent()) {
                double d = from.distanceToSqr(clip.get());
                if (d < best) { best = d; hit = e; hitPos = clip.get(); }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, hitPos);
    }
}
