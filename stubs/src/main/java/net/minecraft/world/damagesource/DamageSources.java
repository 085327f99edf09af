// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSources (only the members this mod calls).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    /**
     * Each call builds a new source here, while Minecraft's class hands back one cached source per
     * fixed type.
     */
    public DamageSource generic() { return new DamageSource(DamageTypes.GENERIC); }
    public DamageSource inWall() { return new DamageSource(DamageTypes.IN_WALL); }
    public DamageSource starve() { return new DamageSource(DamageTypes.STARVE); }
    public DamageSource magic() { return new DamageSource(DamageTypes.MAGIC); }
    public DamageSource playerAttack(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player); }
    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob); }
}
