// Stand-in for Minecraft's net.minecraft.nbt.NumericTag (only the members this mod's stand-ins call).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public double getAsDouble() { return getAsNumber().doubleValue(); }

    @Override
    public Tag copy() { return this; } // immutable

    @Override
    public boolean equals(Object o) { return o instanceof NumericTag n && n.getId() == getId() && n.getAsNumber().equals(getAsNumber()); }

    @Override
    public int hashCode() { return getAsNumber().hashCode(); }

    /**
     * Gives the bare number, where the game's SNBT adds a type suffix for every type except int.
     */
    @Override
    public String toString() { return getAsNumber().toString(); }
}
