// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty (only the members this mod calls).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private final int min, max;

    /**
     * Lacks Minecraft's check that min is non-negative and max exceeds min.
     */
    protected IntegerProperty(String name, int min, int max) { super(name, Integer.class); this.min = min; this.max = max; }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }

    @Override public Collection<Integer> getPossibleValues() {
        List<Integer> out = new ArrayList<>();
        for (int i = min; i <= max; i++) out.add(i);
        return out;
    }
}
