// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDamageEvent (only the members this mod calls).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/** Posted by LivingEntity.hurt: Pre before health is lowered (the damage may be changed), Post after. */
public abstract class LivingDamageEvent extends Event {
    private final LivingEntity entity;
    private final DamageSource source;

    protected LivingDamageEvent(LivingEntity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() {
        return entity;
    }

    public DamageSource getSource() {
        return source;
    }

    public static class Pre extends LivingDamageEvent {
        private final float originalDamage;
        private float newDamage;

        public Pre(LivingEntity entity, DamageSource source, float damage) {
            super(entity, source);
            this.originalDamage = damage;
            this.newDamage = damage;
        }

        public float getNewDamage() {
            return newDamage;
        }

        /** 0 or less means the hit does no damage. */
        public void setNewDamage(float newDamage) {
            this.newDamage = newDamage;
        }
    }

    public static class Post extends LivingDamageEvent {
        private final float newDamage;

        public Post(LivingEntity entity, DamageSource source, float newDamage) {
            super(entity, source);
            this.newDamage = newDamage;
        }

        public float getNewDamage() {
            return newDamage;
        }
    }
}
