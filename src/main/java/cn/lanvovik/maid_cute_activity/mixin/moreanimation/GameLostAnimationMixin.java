/*
 * Injects at the head of three static methods of More Animation's GameLostAnimation, and each one
 * asks WineFoxMoreAnimationCompat whether it should cut the original method short. Only the
 * serverTick hook also checks isEnabled; the two UUID-based hooks look only at isSuppressed.
 */
package cn.lanvovik.maid_cute_activity.mixin.moreanimation;

import cn.lanvovik.maid_cute_activity.WineFoxMoreAnimationCompat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps More Animation's GameLostAnimation away from maids that are showing a
 * custom animation or are suppressed: the server tick is skipped, such maids
 * cannot be claimed, and they count as misc-blocked.
 */
@Mixin(targets = "com.github.JumDa5he.moreanimation.compat.animation.GameLostAnimation", remap = false)
public class GameLostAnimationMixin {

    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true, remap = false)
    private static void maidActivity$blockServerTick(EntityMaid maid, CallbackInfo ci) {
        // Cancels only when the compat is enabled and a custom animation is active; otherwise the
        // original tick runs unchanged.
        if (WineFoxMoreAnimationCompat.isEnabled() && WineFoxMoreAnimationCompat.isCustomAnimationActive(maid))
            ci.cancel();
    }

    @Inject(method = "canClaim", at = @At("HEAD"), cancellable = true, remap = false)
    private static void maidActivity$blockCanClaim(UUID uuid, String name, CallbackInfoReturnable<Boolean> cir) {
        if (WineFoxMoreAnimationCompat.isSuppressed(uuid)) {
            // A forced false means More Animation never claims a suppressed maid, and the original
            // canClaim body is skipped.
            cir.setReturnValue(false);
            cir.cancel();
        }
    }

    @Inject(method = "isMiscBlocked", at = @At("HEAD"), cancellable = true, remap = false)
    private static void maidActivity$blockMisc(UUID uuid, CallbackInfoReturnable<Boolean> cir) {
        if (WineFoxMoreAnimationCompat.isSuppressed(uuid)) {
            // A forced true makes a suppressed maid count as misc-blocked, whatever the original
            // check would decide.
            cir.setReturnValue(true);
            cir.cancel();
        }
    }
}
