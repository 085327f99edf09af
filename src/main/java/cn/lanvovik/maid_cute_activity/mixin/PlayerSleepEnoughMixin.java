/*
 * Forces Player.isSleepingLongEnough to false for any player that
 * NightRaidHandler.isBlockingSleepEnough reports, so that player's sleep is not counted as long
 * enough.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.NightRaidHandler;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 当 {@link NightRaidHandler#isBlockingSleepEnough} 为 true 时，让原版
 * {@link Player#isSleepingLongEnough()} 返回 false，使睡觉无法算作"睡眠完毕"。
 * 否则保留原值，原版逻辑照常生效。
 */
@Mixin(Player.class)
public abstract class PlayerSleepEnoughMixin {

    @Inject(method = "isSleepingLongEnough", at = @At("HEAD"), cancellable = true)
    private void maidCuteActivity$blockSleepEnoughDuringNightRaid(CallbackInfoReturnable<Boolean> cir) {
        Player self = (Player) (Object) this;
        // When the check is false, nothing is set and the vanilla result is computed normally.
        if (NightRaidHandler.isBlockingSleepEnough(self)) {
            cir.setReturnValue(false);
        }
    }
}
