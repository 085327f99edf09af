/*
 * Cancels the client-side right-click on a maid while her entity ID is marked active in
 * BrushRequestClientState, so the owner's normal interaction with her does not run. The checks run
 * in order and any failure returns early: main hand, client side, maid target, local player
 * present, player owns the maid, and finally the shared active set.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 客户端交互拦截：当女仆处于“梳理毛发请求”状态时，拦截主人对该女仆实体的交互。
 */
@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
public final class BrushRequestClientEvents {
    private BrushRequestClientEvents() {
    }

    @SubscribeEvent
    public static void onEntityInteract(final PlayerInteractEvent.EntityInteract event) {
        // Only the main-hand event is judged; off-hand events pass through untouched.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        // In single player the server's copy of this event reaches this listener too; BrushRequestHandler must get it to open the screen.
        if (!event.getLevel().isClientSide()) {
            return;
        }

        final var target = event.getTarget();
        if (!(target instanceof EntityMaid maid)) {
            return;
        }

        final Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        // With no local player, ownership can't be checked, so the interaction is left alone.
        if (mc.player == null) {
            return;
        }

        // 仅对主人生效
        if (!maid.isOwnedBy(mc.player)) {
            return;
        }

        if (!BrushRequestClientState.isActive(maid.getId())) {
            return;
        }

        // 取消对该女仆的交互
        event.setCanceled(true);
        // Returning SUCCESS with the cancel makes the click count as handled rather than passed
        // on.
        event.setCancellationResult(InteractionResult.SUCCESS);
    }
}
