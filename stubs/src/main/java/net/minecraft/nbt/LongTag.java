// Stand-in for Minecraft's net.minecraft.nbt.LongTag (only the members this mod's stand-ins call).
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return Tag.TAG_LONG; }
}
