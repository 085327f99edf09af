// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType (only the members this mod calls).
package net.minecraft.world.level.block;

/**
 * Unlike the game's class, holds no sound events, only a name.
 */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone", 1.0F, 1.0F);
    public static final SoundType WOOD = new SoundType("wood", 1.0F, 1.0F);

    private final String name;
    public final float volume;
    public final float pitch;

    public SoundType(String name, float volume, float pitch) { this.name = name; this.volume = volume; this.pitch = pitch; }

    @Override public String toString() { return name; }
}
