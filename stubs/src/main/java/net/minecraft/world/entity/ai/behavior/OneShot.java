// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.OneShot (only the members this mod calls).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

/** A behaviour that acts once per trigger. */
public abstract class OneShot<E extends LivingEntity> {
    public abstract boolean trigger(ServerLevel level, E entity, long gameTime);
}
