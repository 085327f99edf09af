// Stand-in for Minecraft's net.minecraft.world.entity.PathfinderMob (only the members this mod calls).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    protected PathfinderMob(Level level) { super(level); }
}
