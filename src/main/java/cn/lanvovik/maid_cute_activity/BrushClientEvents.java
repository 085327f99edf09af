/*
 * Handles the client side of comb interaction through two event handlers. After each client tick,
 * if the feature is enabled, BrushClientState reports an active maid and no screen is open, it
 * sends the non-zero input flags from BrushAnimClient as a BrushControlPacket. On a right-button
 * press with the comb in the main hand, it checks that the crosshair is on a maid in an active
 * brushing state. It then casts the look ray through BrushBoneCache and sends the chosen part in a
 * BrushPartPacket. The ray start is made camera-relative, so it only matches cached bones that
 * were captured in that render space.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * 梳毛交互的客户端事件监听：每 tick 上报本地输入位图，右键点击女仆时上报命中的部位。
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
public final class BrushClientEvents {

    /**
     * GLFW numbers the right mouse button 1.
     */
    private static final int RIGHT_BUTTON = 1;

    private BrushClientEvents() {
    }

    /**
     * tick 结束后采样当前输入位图；非零则发到服务端。
     *
     * <p>仅在启用配置且存在活跃梳毛女仆时上报，GUI 打开时跳过。
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        if (!ModConfig.CONFIG.hairBrushEnabled.get()) return;
        // 没有任何活跃女仆时不上报
        if (!BrushClientState.hasAny()) return;
        // 打开 GUI 时跳过
        if (mc.screen != null) return;
        int flags = BrushAnimClient.collectFlags();
        // A zero bitmap means there is no input, so idle ticks send no packets.
        if (flags == 0) return;
        PacketDistributor.sendToServer(new BrushControlPacket(flags));
    }

    /**
     * 右键按下事件：判定点中了女仆的哪个部位并上报服务端。
     *
     * <p>触发前提：
     * <ul>
     *   <li>启用梳毛配置</li>
     *   <li>主手持梳子</li>
     *   <li>未潜行</li>
     *   <li>{@code mc.hitResult} 命中女仆实体</li>
     *   <li>该女仆当前处于活跃梳毛状态</li>
     * </ul>
     */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Post event) {
        if (event.getButton() != RIGHT_BUTTON) return;
        // Only presses count, so a release or repeat does not send the part a second time.
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        // A loading overlay blocks the click just as an open screen does.
        if (mc.screen != null || mc.getOverlay() != null) return;
        if (!ModConfig.CONFIG.hairBrushEnabled.get()) return;
        if (!mc.player.getMainHandItem().is(ModItems.COMB.get())) return;
        if (mc.player.isCrouching()) return;
        if (!(mc.hitResult instanceof EntityHitResult entityHit)) return;
        if (!(entityHit.getEntity() instanceof EntityMaid maid)) return;
        // This rejects a hit on an entity that belongs to a different client level than the
        // current one.
        if (maid.level() != mc.level) return;
        if (!BrushClientState.isActive(maid.getId())) return;
        // 把射线起点换算到相对相机的渲染空间，与骨骼缓存的坐标系对齐
        float partialTick = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 eyePos = mc.player.getEyePosition(partialTick);
        Vec3 lookDir = mc.player.getViewVector(partialTick);
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        // Eye position minus camera position is the eye in camera-relative render space, which is
        // the frame the bone matrices were captured in.
        Vec3 relOrigin = eyePos.subtract(camPos);

        // 未命中任何部位时回退到头发
        int part = BrushBoneCache.raycastPart(maid.getId(), relOrigin, lookDir);
        if (part < 0) part = 1;

        // The server receives the maid's UUID, while the local cache and state are keyed by the
        // numeric entity ID.
        PacketDistributor.sendToServer(new BrushPartPacket(maid.getUUID(), part));
    }
}
