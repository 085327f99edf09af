/*
 * Mutes the local player's own movement keys while the night raid free camera is active. It swaps
 * in a blank Input for the duration of tick and restores the real one when tick returns. The
 * stored real Input also serves as the flag that a swap happened.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.NightRaidClientState;

import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 自由视角期间（{@link NightRaidClientState#isFreeCamActive()}），在本地玩家 tick 开始时临时把
 * {@link LocalPlayer#input} 换成空的 Input（全键未按下），tick 结束后再换回真实输入，
 * 让玩家本体在该 tick 里不响应按键。
 */
@Mixin(LocalPlayer.class)
public abstract class NightRaidLocalPlayerMixin {

    @Shadow public Input input;
    @Unique private Input maidActivity$realInput;

    @Inject(method = "tick", at = @At("HEAD"))
    private void maidCuteActivity$swapInputPre(CallbackInfo ci) {
        if (NightRaidClientState.isFreeCamActive()) {
            // The real input is kept here until the RETURN hook puts it back.
            maidActivity$realInput = input;
            input = new Input();
        }
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void maidCuteActivity$swapInputPost(CallbackInfo ci) {
        // The restore keys off the saved input rather than the free cam state, so it still happens
        // if free cam ended during the tick.
        if (maidActivity$realInput != null) {
            input = maidActivity$realInput;
            maidActivity$realInput = null;
        }
    }
}
