// Stand-in for Minecraft's net.minecraft.nbt.IntTag (only the members this mod's stand-ins call).
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) { this.value = value; }

    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return Tag.TAG_INT; }
}
