/*
 * Turns right mouse presses and releases into start and end packets for a pet reaction. A press
 * counts only when no screen or overlay is open, the main hand holds the HAND item, and the
 * crosshair is on a living maid in the current level. It then stores that maid's UUID and sends a
 * start packet. A release with a stored UUID sends the end packet for that same maid and clears
 * it. Logging out also clears the stored UUID, so at most one maid is pending at a time.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.EntityHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 传话/拽耳的客户端输入事件处理。
 *
 * 主手持有 HAND 并右键按下指向女仆时发送开始包，右键松开时发送结束包。
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
public final class PetReactionClientEvents {

    /**
     * 1 is the right mouse button's code in the mouse button event.
     */
    private static final int RIGHT_BUTTON = 1;

    /**
     * 当前待处理反应所针对的女仆 UUID。
     * 在每次右键按下时赋值，右键释放时消耗。
     */
    private static UUID pendingMaidUuid = null;

    private PetReactionClientEvents() {}

    /**
     * 监听客户端鼠标右键：按下时开始反应，松开时结束反应。
     */
    @SubscribeEvent
    public static void onMouseButton(InputEvent.MouseButton.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Input outside a world is ignored for both press and release.
        if (mc.player == null || mc.level == null) return;

        // 只处理右键
        if (event.getButton() != RIGHT_BUTTON) return;

        // 动作 1 = 按下，0 = 松开
        if (event.getAction() == 1) {
            // 有打开的界面时不处理
            if (mc.screen != null || mc.getOverlay() != null) return;

            // 主手必须持有 HAND
            if (!mc.player.getMainHandItem().is(ModItems.HAND.get())) return;

            // 准星必须指向女仆实体
            if (!(mc.hitResult instanceof EntityHitResult hitResult)) return;
            if (!(hitResult.getEntity() instanceof EntityMaid target)) return;

            // The maid must belong to the level the client is showing.
            if (target.level() != mc.level) return;
            if (!target.isAlive()) return;

            // A new press overwrites any earlier UUID without sending an end packet for it.
            pendingMaidUuid = target.getUUID();
            PacketDistributor.sendToServer(new PetReactionStartPacket(pendingMaidUuid));
        } else if (event.getAction() == 0 && pendingMaidUuid != null) {
            // The release branch runs no screen, item or target checks, so a start is paired with
            // an end even if the crosshair or held item changed meanwhile.
            PacketDistributor.sendToServer(new PetReactionEndPacket(pendingMaidUuid));
            pendingMaidUuid = null;
        }
    }

    /**
     * 断线或离开服务器时清空待定状态。
     */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Without this, the first release after reconnecting would send an end packet for a maid
        // from the old session.
        pendingMaidUuid = null;
    }
}
