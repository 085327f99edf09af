// Stand-in for Minecraft's net.minecraft.nbt.DoubleTag (only the members this mod's stand-ins call).
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) { this.value = value; }

    public static DoubleTag valueOf(double value) { return new DoubleTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return Tag.TAG_DOUBLE; }
}
