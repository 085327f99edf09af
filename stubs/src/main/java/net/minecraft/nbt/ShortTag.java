// Stand-in for Minecraft's net.minecraft.nbt.ShortTag (only the members this mod's stand-ins call).
package net.minecraft.nbt;

public class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) { this.value = value; }

    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return Tag.TAG_SHORT; }
}
