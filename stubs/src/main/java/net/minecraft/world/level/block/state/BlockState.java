// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState (only the members this mod calls).
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A block plus its property values; setValue returns a new state. */
public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }
    public boolean is(Block b) { return block == b; }
    /**
     * Tags are read from a plain set on the block here, not bound from data as in Minecraft.
     */
    public boolean is(TagKey<Block> tag) { return block.tags.contains(tag); }
    public boolean isAir() { return block.properties().isAir; }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }
    public boolean hasProperty(Property<?> p) { return values.containsKey(p); }

    public <T extends Comparable<T>> T getValue(Property<T> p) {
        Comparable<?> v = values.get(p);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + p + " as it does not exist in " + block);
        return p.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> p, V value) {
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        // Unlike Minecraft, which throws when the state lacks the property or the value is not one
        // of its possible values, this accepts any property and value.
        m.put(p, value);
        return new BlockState(block, m);
    }

    public FluidState getFluidState() { return block.getFluidState(this); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return block.getCollisionShape(this, level, pos); }

    /** The game's legacy "solid": a collision box whose mean side is at least 0.729, or a full-height one. */
    public boolean isSolid() {
        VoxelShape s = getCollisionShape(null, BlockPos.ZERO);
        if (s.isEmpty()) return false;
        var b = s.bounds();
        return (b.getXsize() + b.getYsize() + b.getZsize()) / 3.0 >= 0.7291666666666666 || b.getYsize() >= 1.0;
    }

    public boolean isPathfindable(net.minecraft.world.level.pathfinder.PathComputationType type) { return block.isPathfindable(this, type); }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    @Override public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }
    @Override public int hashCode() { return System.identityHashCode(block) * 31 + values.hashCode(); }
    @Override public String toString() { return "Block{" + block + "}" + (values.isEmpty() ? "" : values.toString()); }
}
