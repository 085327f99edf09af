// Stand-in for Minecraft's net.minecraft.core.particles.ParticleTypes (only the members this mod calls).
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType ANGRY_VILLAGER = new SimpleParticleType("minecraft:angry_villager");
    public static final SimpleParticleType DAMAGE_INDICATOR = new SimpleParticleType("minecraft:damage_indicator");
}
