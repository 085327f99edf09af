/*
 * Hides the client sleep overlay while the local player is in a night raid, by cancelling
 * Gui.renderSleepOverlay at its head whenever NightRaidClientState.isPlayerInRaid() is true.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.NightRaidClientState;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 夜袭进行中屏蔽睡眠遮罩。
 *
 * <p>当 {@link NightRaidClientState#isPlayerInRaid()} 为 true 时，整个睡眠遮罩的渲染被跳过。
 */
@Mixin(Gui.class)
public abstract class GuiNightRaidMixin {

    @Inject(method = "renderSleepOverlay",
            at = @At("HEAD"),
            cancellable = true)
    private void maidCuteActivity$suppressSleepOverlayDuringNightRaid(GuiGraphics guiGraphics, DeltaTracker deltaTracker, CallbackInfo ci) {
        // The check is made on every render call, so the overlay comes back as soon as the raid
        // state clears.
        if (NightRaidClientState.isPlayerInRaid()) {
            ci.cancel();
        }
    }
}
