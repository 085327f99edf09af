/*
 * On each client-side maid tick, decides whether the compatibility applies, which requires it to
 * be enabled and one of this mod's activity animations to be playing. That decision is stored in
 * the shared suppression set, and when it is true six moreanimation_* keys are removed from the
 * maid's persistent data.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.nbt.CompoundTag;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "maid_cute_activity", value = Dist.CLIENT)
public final class WineFoxMoreAnimationCompatClient {
    private WineFoxMoreAnimationCompatClient() {
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // Server-side ticks are ignored; only the client copy of the maid is handled.
        if (maid == null || !maid.level().isClientSide()) {
            return;
        }

        boolean suppress = WineFoxMoreAnimationCompat.isEnabled() && isMaidActivityAnimActive(maid);
        // Written on every tick with either value, so a maid leaves the set on the first tick
        // after its animation ends or the compat is turned off.
        WineFoxMoreAnimationCompat.setSuppressed(maid.getUUID(), suppress);

        if (!suppress) {
            return;
        }

        // The keys are removed again on every suppressed tick, so any that are set again in
        // between are cleared on the next tick.
        CompoundTag data = maid.getPersistentData();
        data.remove("moreanimation_active_action");
        data.remove("moreanimation_active_until");
        data.remove("moreanimation_active_start");
        data.remove("moreanimation_active_priority");
        data.remove("moreanimation_active_lock_movement");
        data.remove("moreanimation_expression_render");
    }

    private static boolean isMaidActivityAnimActive(EntityMaid maid) {
        // True if any of the five checks reports an active animation; evaluation stops at the
        // first match in this order.
        return AnimBookData.isCustomAnimation(maid.animationId)
                || PullwbAnimClient.isPullwbActive(maid)
                || CirclewbAnimClient.isCirclewbActive(maid)
                || MoreExpressionAnimClient.isMoreExpressionActive(maid)
                || AfraidWeaponAnimClient.isAfraidWeaponActive(maid);
    }
}
