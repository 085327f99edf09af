package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side input handling for hold_hand.
 * <p>
 * Right-clicking an owned maid's arm with an empty main hand sends a
 * {@link HoldHandStartPacket} to the server; releasing the button sends
 * a {@link HoldHandEndPacket}.
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
public final class HoldHandClientEvents {

    /**
     * GLFW button index for the right mouse button.
     */
    private static final int RIGHT_BUTTON = 1;

    private static java.util.UUID pendingMaidUuid;

    private HoldHandClientEvents() {
    }

    // --- Mouse click: start/stop gesture ---

    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        if (event.getButton() != RIGHT_BUTTON) return;

        // GLFW action values: 1 is press and 0 is release. Repeat events fall through both
        // branches.
        if (event.getAction() == 1) {
            // Right click DOWN
            if (mc.screen != null || mc.getOverlay() != null) return;
            if (!ModConfig.CONFIG.holdHandEnabled.get()) return;
            if (!mc.player.getMainHandItem().isEmpty()) return;

            if (!(mc.hitResult instanceof EntityHitResult hitResult)) return;
            if (!(hitResult.getEntity() instanceof EntityMaid maid)) return;
            if (maid.level() != mc.level || !maid.isAlive()) return;
            // Only the maid's owner can start the gesture.
            if (!maid.isTame() || !mc.player.getUUID().equals(maid.getOwnerUUID())) return;

            // Skip if a brush request is active on this maid
            if (BrushRequestClientState.isActive(maid.getId())) return;

            // Check if mouse is over the arm
            float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
            Vec3 eye = mc.player.getEyePosition(partialTick);
            Vec3 look = mc.player.getViewVector(partialTick);
            Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
            // The ray origin is the eye position relative to the camera, paired with the look
            // direction.
            Vec3 origin = eye.subtract(camPos);

            int part = BrushBoneCache.raycastArmPart(maid.getId(), origin, look);
            // Only part results 4 and 5 start the gesture. 5 maps to side 1, and 4 maps to side 0.
            if (part != 4 && part != 5) return;

            int side = part == 5 ? 1 : 0;

            // End a gesture pending on another maid, then send start packet
            if (pendingMaidUuid != null && !pendingMaidUuid.equals(maid.getUUID())) {
                // At most one maid is pending. An end for the old maid is always sent before the
                // start for the new one. Clicking the same maid again resends only the start.
                PacketDistributor.sendToServer(new HoldHandEndPacket(pendingMaidUuid));
            }
            pendingMaidUuid = maid.getUUID();
            PacketDistributor.sendToServer(new HoldHandStartPacket(pendingMaidUuid, side));

        } else if (event.getAction() == 0) {
            // Right click UP — end gesture
            if (pendingMaidUuid != null) {
                // Release is not filtered by screen, overlay or config, so a gesture started
                // earlier still ends. A release with nothing pending sends nothing.
                PacketDistributor.sendToServer(new HoldHandEndPacket(pendingMaidUuid));
                pendingMaidUuid = null;
            }
        }
    }

    // --- Interaction key blocking ---

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        // Only the use-item key is affected. Attack and pick keys pass through.
        if (!event.isUseItem()) return;
        if (!ModConfig.CONFIG.holdHandEnabled.get()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        if (!mc.player.getMainHandItem().isEmpty()) return;

        if (event.getHand() != InteractionHand.MAIN_HAND && event.getHand() != InteractionHand.OFF_HAND) return;

        // Never block use-item on a maid with an active brush request
        if (mc.hitResult instanceof EntityHitResult hitResult
                && hitResult.getEntity() instanceof EntityMaid targetMaid
                && BrushRequestClientState.isActive(targetMaid.getId())) {
            return;
        }

        // Block while a right-click is pending or hold_hand is active on the targeted maid
        boolean pending = pendingMaidUuid != null;
        boolean activeOnTarget = mc.hitResult instanceof EntityHitResult hitResult
                && hitResult.getEntity() instanceof EntityMaid maid
                && HoldHandClientState.isActive(maid.getId());

        // A pending click blocks use-item no matter which entity is targeted.
        if (!pending && !activeOnTarget) return;

        event.setCanceled(true);
        // Cancelling stops the vanilla interaction. Disabling the swing hides the arm animation.
        event.setSwingHand(false);
    }

    // --- Client tick ---

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, all per-maid client state is dropped.
        if (mc.level == null) {
            HoldHandClientState.clearAll();
            return;
        }
        HoldHandClientState.retainExisting(mc.level);
        BrushRequestClientState.retainExisting();
    }

    // --- Disconnect cleanup ---

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The pending gesture is dropped without sending an end packet while the connection is
        // closing.
        pendingMaidUuid = null;
        HoldHandClientState.clearAll();
        BrushRequestClientState.clearAll();
    }
}
