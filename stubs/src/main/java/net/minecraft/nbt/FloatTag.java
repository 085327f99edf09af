// Stand-in for Minecraft's net.minecraft.nbt.FloatTag (only the members this mod's stand-ins call).
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return Tag.TAG_FLOAT; }
}
