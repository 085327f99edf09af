/*
 * Detects on the client a left-click with an empty main hand while crouching, aimed at a maid's
 * upper body, and asks the server to start an ear pull. Releasing the left button always asks the
 * server to end one. A flag set through setPullearActive makes onInteractionKey cancel block
 * attacks while it is set, and logging out clears the flag.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** 客户端：Shift + 空手鼠标左键按在女仆头部时开始契约，持续左键保持，释放时结束。 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
public final class PullEarClientEvents {

    /** 相对实体包围盒底部的头部 y 比例。 */
    private static final double HEAD_RATIO = 0.6666666666666666;

    /** 契约激活时 {@code true}，拦截对方块的攻击键。 */
    private static volatile boolean pullearActive = false;

    private PullEarClientEvents() {
    }

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }
        if (event.getButton() != InputConstants.MOUSE_BUTTON_LEFT) {
            return;
        }

        // The press checks run in order, and any failure sends nothing: no screen or overlay is
        // open, the player is crouching, the main hand is empty, the crosshair is on a maid in the
        // current level, and the hit point lies in the head band.
        if (event.getAction() == InputConstants.PRESS) {
            if (mc.screen != null || mc.getOverlay() != null) {
                return;
            }
            if (!mc.player.isCrouching()) {
                return;
            }
            if (!mc.player.getMainHandItem().isEmpty()) {
                return;
            }
            if (!(mc.hitResult instanceof EntityHitResult hit)) {
                return;
            }
            if (!(hit.getEntity() instanceof EntityMaid maid)) {
                return;
            }
            if (maid.level() != mc.level) {
                return;
            }
            if (!isHeadLocation(hit.getLocation(), maid)) {
                return;
            }
            PacketDistributor.sendToServer(new PullEarStartPacket(maid.getUUID()));
        } else if (event.getAction() == InputConstants.RELEASE) {
            PacketDistributor.sendToServer(new PullEarEndPacket());
        }
    }

    /** 契约期间拦截方块交互（挖掘），防止扯耳时把方块敲坏。 */
    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        if (!pullearActive) {
            return;
        }
        // Only attack triggers aimed at a block are cancelled; attacks on entities and use-key
        // presses still go through.
        if (!event.isAttack()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.hitResult instanceof BlockHitResult) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clears the flag so a pull that was active at disconnect does not block attacks in the
        // next world.
        pullearActive = false;
    }

    public static void setPullearActive(boolean active) {
        pullearActive = active;
    }

    /**
     * The head band is the top third of the bounding box. For a box from y 64.0 to 65.5 the
     * threshold is 64.0 + 1.5 × 2/3 = 65.0, so a hit at 65.2 counts and a hit at 64.9 does not.
     */
    private static boolean isHeadLocation(Vec3 hit, EntityMaid maid) {
        AABB box = maid.getBoundingBox();
        return hit.y >= box.minY + box.getYsize() * HEAD_RATIO;
    }
}
