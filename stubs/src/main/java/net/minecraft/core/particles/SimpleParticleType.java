// Stand-in for Minecraft's net.minecraft.core.particles.SimpleParticleType (only the members this mod calls).
package net.minecraft.core.particles;

/** A particle kind known by its id. */
public class SimpleParticleType implements ParticleOptions {
    private final String id;

    public SimpleParticleType(String id) { this.id = id; }

    @Override public String toString() { return id; }
}
