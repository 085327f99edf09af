// Stand-in for Minecraft's net.minecraft.world.level.material.FluidState (only the members this mod calls).
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    public boolean is(TagKey<Fluid> tag) { return fluid.tags.contains(tag); }
    public boolean is(Fluid f) { return fluid == f; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
}
