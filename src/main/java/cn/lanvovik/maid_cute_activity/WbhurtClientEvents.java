/*
 * Client input for the palm item. A right-button press on a living maid in the current level
 * records the maid and press tick and sends a start packet. Release sends the matching end packet,
 * with a normal swing first if the hold was shorter than 6 ticks. Separately, the use-item key
 * event is cancelled for palm-on-maid when either feature toggle is on, suppressing vanilla use
 * and its swing. Logging out clears the pending maid.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * 客户端：手持手掌右键女仆时，按下发送开始包、松开发送结束包；短按时播放普通挥臂。
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
public final class WbhurtClientEvents {

    /**
     * GLFW index for the right mouse button.
     */
    private static final int RIGHT_BUTTON = 1;
    /**
     * Pressed at tickCount 100 and released at 104 means held = 4, below 6, so the player swings;
     * released at 106 means held = 6, so there is no swing.
     */
    private static final long TAP_THRESHOLD_TICKS = 6L;

    /**
     * Non-null only between a qualifying press and its release; guards the release branch.
     */
    private static UUID pendingMaidUuid;
    private static long pressTick;

    private WbhurtClientEvents() {
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (event.getButton() != RIGHT_BUTTON) return;

        if (event.getAction() == GLFW.GLFW_PRESS) {
            // Presses are ignored while a screen or overlay is open.
            if (mc.screen != null || mc.getOverlay() != null) return;
            if (!mc.player.getMainHandItem().is(ModItems.PALM.get())) return;
            if (!(mc.hitResult instanceof EntityHitResult hitResult)) return;
            if (!(hitResult.getEntity() instanceof EntityMaid maid)) return;
            // A maid from another level is ignored.
            if (maid.level() != mc.level) return;
            if (!maid.isAlive()) return;
            pendingMaidUuid = maid.getUUID();
            // The player's tickCount serves as the clock, so hold time is counted in player ticks.
            pressTick = mc.player.tickCount;
            PacketDistributor.sendToServer(new WbhurtStartPacket(pendingMaidUuid));
        } else if (event.getAction() == GLFW.GLFW_RELEASE) {
            // A release with no recorded press sends nothing.
            if (pendingMaidUuid == null) return;
            long held = mc.player.tickCount - pressTick;
            if (held < TAP_THRESHOLD_TICKS) {
                mc.player.swing(InteractionHand.MAIN_HAND);
            }
            // The end packet is sent for both taps and long holds.
            PacketDistributor.sendToServer(new WbhurtEndPacket(pendingMaidUuid));
            pendingMaidUuid = null;
        }
    }

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Only use-item triggers with the main hand are handled.
        if (!event.isUseItem()) return;
        if (event.getHand() != InteractionHand.MAIN_HAND) return;

        // 任一功能开关开启时生效，否则不影响原版交互
        if (!ModConfig.CONFIG.wbhurtFeatureEnabled.get()
                && !ModConfig.CONFIG.slapLeftFeatureEnabled.get()) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // 手持手掌右键女仆：取消原版使用交互，且不挥手
        if (!mc.player.getMainHandItem().is(ModItems.PALM.get())) return;
        if (!(mc.hitResult instanceof EntityHitResult hit)) return;
        if (!(hit.getEntity() instanceof EntityMaid)) return;

        // Cancelling stops vanilla use; disabling the swing leaves the swing decision to the mouse
        // release handler.
        event.setCanceled(true);
        event.setSwingHand(false);
    }

    // ==================== 断开连接清理 ====================

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the pending maid so a release after reconnecting sends no end packet for the old
        // maid; no packet is sent here.
        pendingMaidUuid = null;
    }
}
