// Stand-in for Minecraft's net.minecraft.nbt.ByteTag (only the members this mod's stand-ins call).
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) { this.value = value; }

    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return Tag.TAG_BYTE; }
}
