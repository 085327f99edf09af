// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType (only the members this mod calls).
package net.minecraft.core.component;

/** A component kind, known by its name. */
public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
