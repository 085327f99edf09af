// Stand-in for Minecraft's net.minecraft.world.level.material.Fluids (only the members this mod calls).
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;

public class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = tagged(FluidTags.WATER);
    public static final Fluid LAVA = tagged(FluidTags.LAVA);

    private static Fluid tagged(net.minecraft.tags.TagKey<Fluid> tag) {
        Fluid f = new Fluid();
        f.tags.add(tag);
        return f;
    }
}
