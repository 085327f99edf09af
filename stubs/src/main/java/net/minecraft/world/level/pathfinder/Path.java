// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.Path (only the members this mod calls).
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

import java.util.List;

/** Nodes from start to end, the index of the next node to walk to, the target and whether it is reached. */
public class Path {
    private final List<Node> nodes;
    private int nextNodeIndex;
    private final BlockPos target;
    private final boolean reached;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        this.nodes = nodes; this.target = target; this.reached = reached;
    }

    public void advance() { nextNodeIndex++; }
    public boolean isDone() { return nextNodeIndex >= nodes.size(); }
    public Node getEndNode() { return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1); }
    public Node getNode(int i) { return nodes.get(i); }
    public int getNodeCount() { return nodes.size(); }
    public int getNextNodeIndex() { return nextNodeIndex; }
    public Node getNextNode() { return nodes.get(nextNodeIndex); }
    public BlockPos getTarget() { return target; }
    public boolean canReach() { return reached; }
}
