// Stand-in for Minecraft's net.minecraft.world.level.lighting.LayerLightEventListener (only the members this mod calls).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public interface LayerLightEventListener {
    int getLightValue(BlockPos pos);
}
