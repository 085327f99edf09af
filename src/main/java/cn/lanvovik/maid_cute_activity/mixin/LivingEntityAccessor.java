package cn.lanvovik.maid_cute_activity.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for LivingEntity protected fields that we need to manipulate.
 */
@Mixin(LivingEntity.class)
public interface LivingEntityAccessor {
    /**
     * hurtTime has both a getter and a setter. hurtDuration can only be written.
     */
    @Accessor("hurtTime")
    void setHurtTime(int hurtTime);

    @Accessor("hurtTime")
    int getHurtTime();

    @Accessor("hurtDuration")
    void setHurtDuration(int hurtDuration);
}
