// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent (only the members this mod calls).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted by LivingEntity.knockback; cancelling it leaves the entity where it is. */
public class LivingKnockBackEvent extends Event implements ICancellableEvent {
    private final LivingEntity entity;
    private float strength;
    private double ratioX;
    private double ratioZ;

    public LivingKnockBackEvent(LivingEntity entity, float strength, double ratioX, double ratioZ) {
        this.entity = entity;
        this.strength = strength;
        this.ratioX = ratioX;
        this.ratioZ = ratioZ;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public float getStrength() {
        return strength;
    }

    public double getRatioX() {
        return ratioX;
    }

    public double getRatioZ() {
        return ratioZ;
    }
}
