// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine (only the members this mod calls).
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/** Light is a plain stored map per layer (default 15); nothing is propagated. */
public class LevelLightEngine {
    private final Map<LightLayer, Map<BlockPos, Integer>> light = new EnumMap<>(LightLayer.class);

    public LayerLightEventListener getLayerListener(LightLayer layer) {
        return pos -> light.getOrDefault(layer, Map.of()).getOrDefault(pos, 15);
    }

    /** Sets the stored light of one layer at a position. */
    public void setLight(LightLayer layer, BlockPos pos, int value) {
        light.computeIfAbsent(layer, l -> new HashMap<>()).put(pos.immutable(), value);
    }
}
