// Stand-in for Minecraft's net.minecraft.world.effect.MobEffects (only the members this mod calls).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

import static net.minecraft.world.effect.MobEffectCategory.BENEFICIAL;
import static net.minecraft.world.effect.MobEffectCategory.HARMFUL;

public class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SLOWDOWN = make("slowness", HARMFUL, 0x8BAFE0);
    public static final Holder<MobEffect> DIG_SPEED = make("haste", BENEFICIAL, 0xD9C043);
    public static final Holder<MobEffect> DIG_SLOWDOWN = make("mining_fatigue", HARMFUL, 0x4A4217);
    public static final Holder<MobEffect> DAMAGE_BOOST = make("strength", BENEFICIAL, 0xFFC700);
    public static final Holder<MobEffect> REGENERATION = make("regeneration", BENEFICIAL, 0xCD5CAB);
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = make("resistance", BENEFICIAL, 0x9146F0);
    public static final Holder<MobEffect> FIRE_RESISTANCE = make("fire_resistance", BENEFICIAL, 0xFF9900);
    public static final Holder<MobEffect> WATER_BREATHING = make("water_breathing", BENEFICIAL, 0x98DAC0);
    public static final Holder<MobEffect> HUNGER = make("hunger", HARMFUL, 0x587653);
    public static final Holder<MobEffect> WEAKNESS = make("weakness", HARMFUL, 0x484D48);
    public static final Holder<MobEffect> POISON = make("poison", HARMFUL, 0x87A363);
    public static final Holder<MobEffect> ABSORPTION = make("absorption", BENEFICIAL, 0x2552A5);

    /**
     * These holders are made with Holder.direct and are not registered, unlike Minecraft, which
     * registers each effect in the mob effect registry.
     */
    private static Holder<MobEffect> make(String name, MobEffectCategory category, int color) {
        return Holder.direct(new MobEffect("minecraft:" + name, category, color));
    }
}
