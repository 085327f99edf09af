package cn.lanvovik.maid_cute_activity.mixin.moreanimation;

import cn.lanvovik.maid_cute_activity.WineFoxMoreAnimationCompat;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Blocks MoreAnimation from starting its own animations ({@code start} on the
 * server, {@code clientStart} on the client) on a maid that is currently
 * displaying a custom animation.
 */
@Mixin(targets = "com.github.JumDa5he.moreanimation.compat.animation.MaidAnimationData", remap = false)
public class MaidAnimationDataMixin {

    @Inject(method = "start", at = @At("HEAD"), cancellable = true, remap = false)
    private static void maidActivity$blockStart(EntityMaid maid, String action, int durationTicks, int priority, boolean locked, CallbackInfoReturnable<Boolean> cir) {
        // With the compat disabled, the original start runs unchanged.
        if (!WineFoxMoreAnimationCompat.isEnabled()) return;
        // Returns false without running the original. Only the custom animation is checked here,
        // not suppression, unlike clientStart.
        if (WineFoxMoreAnimationCompat.isCustomAnimationActive(maid)) {
            cir.setReturnValue(false);
            cir.cancel();
        }
    }

    @Inject(method = "clientStart", at = @At("HEAD"), cancellable = true, remap = false)
    private static void maidActivity$blockClientStart(EntityMaid maid, String action, int durationTicks, int priority, boolean locked, CallbackInfo ci) {
        if (!WineFoxMoreAnimationCompat.isEnabled()) return;
        // Block when a custom animation is active or the maid carries a suppression tag.
        if (WineFoxMoreAnimationCompat.isCustomAnimationActive(maid)
                || WineFoxMoreAnimationCompat.isSuppressed(maid.getUUID())) {
            ci.cancel();
        }
    }
}
