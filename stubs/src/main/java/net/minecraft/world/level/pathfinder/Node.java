// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Node (only the members this mod calls).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

public class Node {
    public final int x, y, z;

    public Node(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }

    public BlockPos asBlockPos() { return new BlockPos(x, y, z); }

    public float distanceTo(Node o) {
        float dx = o.x - x, dy = o.y - y, dz = o.z - z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override public boolean equals(Object o) { return o instanceof Node n && n.x == x && n.y == y && n.z == z; }
    /**
     * Minecraft packs the coordinates bitwise into this hash, so hash values here differ from
     * Minecraft's.
     */
    @Override public int hashCode() { return (x * 31 + y) * 31 + z; }
    @Override public String toString() { return "Node{x=" + x + ", y=" + y + ", z=" + z + "}"; }
}
