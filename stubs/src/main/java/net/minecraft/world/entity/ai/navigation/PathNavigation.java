// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.PathNavigation (only the members this mod calls).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths are straight lines of block nodes (blocks are not searched around). Each tick the mob
 * moves speedModifier * MOVEMENT_SPEED blocks toward the next node.
 */
public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected Path path;
    protected double speedModifier;
    private int ticksWithoutProgress;
    private boolean stuck;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }

    /**
     * Accuracy is ignored, and the result is never null, unlike the game, which searches around
     * blocks and can return null when it builds no path.
     */
    public Path createPath(BlockPos target, int accuracy) {
        BlockPos start = mob.blockPosition();
        int dx = target.getX() - start.getX(), dy = target.getY() - start.getY(), dz = target.getZ() - start.getZ();
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        List<Node> nodes = new ArrayList<>();
        for (int i = 1; i <= steps; i++) {
            double t = i / (double) steps;
            nodes.add(new Node(start.getX() + (int) Math.round(dx * t), start.getY() + (int) Math.round(dy * t),
                    start.getZ() + (int) Math.round(dz * t)));
        }
        if (nodes.isEmpty()) nodes.add(new Node(target.getX(), target.getY(), target.getZ()));
        return new Path(nodes, target, true);
    }

    public Path createPath(double x, double y, double z, int accuracy) { return createPath(BlockPos.containing(x, y, z), accuracy); }
    public Path createPath(Entity entity, int accuracy) { return createPath(entity.blockPosition(), accuracy); }

    public boolean moveTo(double x, double y, double z, double speed) { return moveTo(createPath(x, y, z, 1), speed); }
    public boolean moveTo(Entity entity, double speed) { return moveTo(createPath(entity, 1), speed); }

    public boolean moveTo(Path newPath, double speed) {
        if (newPath == null) {
            path = null;
            return false;
        }
        path = newPath;
        speedModifier = speed;
        ticksWithoutProgress = 0;
        stuck = false;
        return true;
    }

    public Path getPath() { return path; }
    public boolean isDone() { return path == null || path.isDone(); }
    public boolean isInProgress() { return !isDone(); }
    public boolean isStuck() { return stuck; }
    public void stop() { path = null; }

    public void tick() {
        if (isDone()) return;
        Node node = path.getNextNode();
        Vec3 goal = new Vec3(node.x + 0.5, node.y, node.z + 0.5);
        Vec3 pos = mob.position();
        Vec3 delta = goal.subtract(pos);
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        double dist = delta.length();
        if (step <= 0.0) {
            // Stuck is set only after more than 60 ticks with no step, unlike the game, which
            // judges it by the distance covered over time.
            if (++ticksWithoutProgress > 60) stuck = true;
            return;
        }
        if (dist <= step) {
            // The stub moves the mob by setting its position directly, unlike the game, which
            // gives the node to the move control so the mob walks with collisions.
            mob.setPos(goal.x, goal.y, goal.z);
            path.advance();
        } else {
            Vec3 move = delta.scale(step / dist);
            mob.setPos(pos.x + move.x, pos.y + move.y, pos.z + move.z);
        }
        if (Math.abs(delta.x) > 1.0E-5 || Math.abs(delta.z) > 1.0E-5) {
            float yRot = (float) (Math.atan2(delta.z, delta.x) * 180.0 / Math.PI) - 90.0F;
            mob.setYRot(yRot);
            mob.yBodyRot = yRot;
        }
        ticksWithoutProgress = 0;
    }
}
