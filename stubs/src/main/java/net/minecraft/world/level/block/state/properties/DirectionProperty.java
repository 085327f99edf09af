// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DirectionProperty (only the members this mod calls).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

import java.util.Collection;

public class DirectionProperty extends EnumProperty<Direction> {
    protected DirectionProperty(String name, Collection<Direction> values) { super(name, Direction.class, values); }

    public static DirectionProperty create(String name, Direction... values) {
        return new DirectionProperty(name, java.util.List.of(values));
    }
}
