// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetter (only the members this mod calls).
package net.minecraft.world.level.entity;

import java.util.UUID;

public interface LevelEntityGetter<T> {
    T get(int id);

    T get(UUID uuid);

    Iterable<T> getAll();
}
