// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathComputationType (only the members this mod calls).
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR
}
