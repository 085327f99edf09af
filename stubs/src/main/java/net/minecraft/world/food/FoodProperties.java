// Stand-in for Minecraft's net.minecraft.world.food.FoodProperties (only the members this mod calls).
package net.minecraft.world.food;

import net.minecraft.world.effect.MobEffectInstance;

import java.util.ArrayList;
import java.util.List;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat, float eatSeconds, List<PossibleEffect> effects) {
    public record PossibleEffect(MobEffectInstance effect, float probability) {}

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        /**
         * Nothing sets this, so built food never has canAlwaysEat; the game's builder sets it
         * through alwaysEdible().
         */
        private boolean canAlwaysEat;
        private float eatSeconds = 1.6F;
        private final List<PossibleEffect> effects = new ArrayList<>();

        public Builder nutrition(int n) { nutrition = n; return this; }
        public Builder saturationModifier(float s) { saturationModifier = s; return this; }
        public Builder effect(MobEffectInstance e, float probability) { effects.add(new PossibleEffect(e, probability)); return this; }

        /** Saturation is nutrition * modifier * 2, as the game computes it. */
        public FoodProperties build() {
            return new FoodProperties(nutrition, nutrition * saturationModifier * 2.0F, canAlwaysEat, eatSeconds, List.copyOf(effects));
        }
    }
}
