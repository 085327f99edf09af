/*
 * Stops the local player from starting to sprint while any hold-hand state exists on the client,
 * by cancelling setSprinting(true) at its head.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.HoldHandClientState;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * MaidActivity: 牵手期间禁止疾跑。
 *
 * 本地玩家处于牵手状态时，把任何 setSprinting(true) 直接吞掉。
 *
 * 限定：只对本地玩家、且客户端存在牵手状态时拦截。
 */
@Mixin(LivingEntity.class)
public abstract class HoldHandSprintMixin {

    @Inject(method = "setSprinting", at = @At("HEAD"), cancellable = true)
    private void maidActivity$blockSprintDuringHoldHand(boolean sprinting, CallbackInfo ci) {
        // Requests to stop sprinting always go through, so a player who is already sprinting can
        // still drop out of it.
        if (!sprinting) return;
        LivingEntity self = (LivingEntity) (Object) this;
        if (self instanceof Player p && p.isLocalPlayer() && HoldHandClientState.hasAny()) {
            ci.cancel();
        }
    }
}
