// Stand-in for Minecraft's net.minecraft.world.effect.MobEffect (only the members this mod calls).
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;
    private final MobEffectCategory category;
    private final int color;

    public MobEffect(String id, MobEffectCategory category, int color) { this.id = id; this.category = category; this.color = color; }

    public MobEffectCategory getCategory() { return category; }
    public int getColor() { return color; }
    public boolean isBeneficial() { return category == MobEffectCategory.BENEFICIAL; }

    @Override public String toString() { return id; }
}
