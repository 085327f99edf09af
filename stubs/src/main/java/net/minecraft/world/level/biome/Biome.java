// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome (only the members this mod calls).
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

/** Whether it rains here at all, and the temperature (below 0.15 rain falls as snow). */
public class Biome {
    public static final Biome PLAINS = new Biome(true, 0.8F);
    public static final Biome DESERT = new Biome(false, 2.0F);

    private final boolean hasPrecipitation;
    private final float temperature;

    public Biome(boolean hasPrecipitation, float temperature) {
        this.hasPrecipitation = hasPrecipitation; this.temperature = temperature;
    }

    public boolean hasPrecipitation() { return hasPrecipitation; }

    public Precipitation getPrecipitationAt(BlockPos pos) {
        if (!hasPrecipitation) return Precipitation.NONE;
        return temperature < 0.15F ? Precipitation.SNOW : Precipitation.RAIN;
    }

    public enum Precipitation { NONE, RAIN, SNOW }
}
