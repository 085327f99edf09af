// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryModuleType (only the members this mod calls).
package net.minecraft.world.entity.ai.memory;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.level.pathfinder.Path;

import java.util.Optional;

/** A memory kind; the brain keeps one value per kind. The codec is not used here. */
public class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> ATTACK_TARGET = new MemoryModuleType<>("attack_target");
    public static final MemoryModuleType<PositionTracker> LOOK_TARGET = new MemoryModuleType<>("look_target");
    public static final MemoryModuleType<WalkTarget> WALK_TARGET = new MemoryModuleType<>("walk_target");
    public static final MemoryModuleType<Path> PATH = new MemoryModuleType<>("path");

    private final String name;

    public MemoryModuleType(Optional<?> codec) { this.name = "custom"; }

    private MemoryModuleType(String name) { this.name = "minecraft:" + name; }

    @Override public String toString() { return name; }
}
