// Stand-in for Minecraft's net.minecraft.stats.StatsCounter (only the members this mod calls).
package net.minecraft.stats;

public class StatsCounter {}
