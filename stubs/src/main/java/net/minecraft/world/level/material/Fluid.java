// Stand-in for Minecraft's net.minecraft.world.level.material.Fluid (only the members this mod calls).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

import java.util.HashSet;
import java.util.Set;

public class Fluid {
    /** Plain tag membership (stand-in state; the game binds tags from data). */
    public final Set<TagKey<Fluid>> tags = new HashSet<>();

    public FluidState defaultFluidState() { return new FluidState(this); }
}
