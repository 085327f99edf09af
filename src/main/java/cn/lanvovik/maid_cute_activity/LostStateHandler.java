/*
 * Runs on every server-side maid tick to decide whether the maid should play a low-health "lost"
 * animation. The feature must be enabled, the maid must not be roaming or leashed, and her health
 * must be below the configured percent. If so, a lost1 to lost4 id is chosen from her affection
 * tier and applied only when no exclusive activity is running and her current animation is idle or
 * already a lost one. The change is then broadcast to nearby players. When health recovers, the
 * animation is reset to 0 only if a lost id is still showing. Per-maid state lives in STATES and
 * is also read through isLowHpActive.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Lost1/2/3/4 动画处理器
 *
 * 检测女仆血量低于阈值，按好感分级播放 lost1-4 动画，血量恢复后清除。
 *
 * 只在女仆没有其它独占活动、且当前动画空闲时接管 animationId。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class LostStateHandler {
    /**
     * Lost 动画的 animationId
     *
     * 158-161 依次对应 lost1-4
     */
    public static final int LOST1_ANIM_ID = 158;
    public static final int LOST2_ANIM_ID = 159;
    public static final int LOST3_ANIM_ID = 160;
    public static final int LOST4_ANIM_ID = 161;
    
    /**
     * Keyed by maid UUID and written only on the server thread. An entry is created on a maid's
     * first live tick and removed on death. The map is also handed to MaidGlobalCleanup every 200
     * ticks.
     */
    private static final Map<UUID, LostState> STATES = new HashMap<>();
    private static final Random RANDOM = new Random();

    private LostStateHandler() {
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        // 200 ticks is 10 seconds at 20 ticks per second. The check uses world time, so it runs on
        // that tick for every maid that ticks then.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        // Returning before computeIfAbsent stops a dead maid from getting a new entry.
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        LostState state = STATES.computeIfAbsent(maidId, k -> new LostState());

        // When this is false, even because the feature was just disabled or the maid became
        // leashed, the else branch clears any lost animation this handler set.
        boolean lowHp = ModConfig.CONFIG.lostEnabled.get()
                && !RaomingHandler.isRaomingActive(maid)
            && !maid.isLeashed()
                && isBelowHealthPercent(maid, ModConfig.CONFIG.lostHealthPercent.get());
        if (lowHp) {
            // This is set even when the exclusive check below blocks the animation, so
            // isLowHpActive still reports true then.
            state.lowHpActive = true;
            // 低血量：按好感分级选择动画
            int targetId = selectLostAnimation(maid, state);
            if (!isExclusiveEvent(maid)) {
                int current = maid.animationId;
                // Ids 0 and 1 count as idle. Lost ids are included so that a change of affection
                // tier can switch between lost animations. Any other id, such as a bell animation,
                // is left alone.
                boolean free = current == 0
                        || current == 1
                        || isLostAnimId(current);
                // Skipping an unchanged id avoids sending a packet to nearby players on every
                // tick.
                if (free && current != targetId) {
                    setMaidAnimation(maid, targetId);
                }
            }
        } else if (state.lowHpActive) {
            // 健康恢复：只清除自己的动画
            if (isLostAnimId(maid.animationId)) {
                // Another handler's animation is never cleared here, because only ids 158 to 161
                // are reset.
                clearMaidAnimation(maid);
            }
            state.lowHpActive = false;
        }
    }

    private static boolean isBelowHealthPercent(EntityMaid maid, int percent) {
        float max = maid.getMaxHealth();
        // A non-positive max health would make the division below meaningless, so it counts as not
        // low.
        if (max <= 0) return false;
        float current = maid.getHealth();
        // The test is strict. Example: with percent 30, 6 of 20 health gives exactly 30 and is not
        // low, while 5.9 gives 29.5 and is low.
        return (current / max * 100F) < percent;
    }

    /**
     * 按好感分级选择低血动画，同类别内随机
     *
     * 高好感（>highThreshold）                   lost1 / lost2
     * 中好感（lowThreshold ~ highThreshold）     lost3 / lost4
     * 低好感（<lowThreshold）                    lost4
     * 未驯服                                     lost3 / lost4
     *
     * 类别不变时沿用上次选择的动画。
     */
    private static int selectLostAnimation(EntityMaid maid, LostState state) {
        int heartHigh = ModConfig.CONFIG.lostHeartHighThreshold.get();
        int heartLow = ModConfig.CONFIG.lostHeartLowThreshold.get();

        int category; // 1=高好感, 2=中好感, 3=低好感, 4=未驯服
        if (maid.isTame()) {
            // A tamed maid with no stats is treated as heart 50. Example: with high 80 and low 30,
            // heart 80 is tier 2 because the test is strict, heart 30 is tier 2, and heart 29 is
            // tier 3.
            int heart = 50;
            MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
            if (stats != null) heart = stats.heart;

            if (heart > heartHigh)        category = 1;
            else if (heart >= heartLow)   category = 2;
            else                          category = 3;
        } else {
            category = 4;
        }

        // 同类别保持当前动画，不随机
        if (state.lostCategory == category) {
            // The first call never matches, because lostCategory starts at -1. After that the
            // stored id is reused, so the random pick does not flip every tick while the tier is
            // unchanged.
            return state.currentLostId;
        }

        int selected;
        if (category == 1) {
            selected = RANDOM.nextBoolean() ? LOST1_ANIM_ID : LOST2_ANIM_ID;
        } else if (category == 2 || category == 4) {
            selected = RANDOM.nextBoolean() ? LOST3_ANIM_ID : LOST4_ANIM_ID;
        } else {
            selected = LOST4_ANIM_ID; // 低好感，只能播这个
        }
        // The tier and the pick are saved together, and only here.
        state.lostCategory = category;
        state.currentLostId = selected;
        return selected;
    }



    private static boolean isLostAnimId(int id) {
        return id == LOST1_ANIM_ID || id == LOST2_ANIM_ID
            || id == LOST3_ANIM_ID || id == LOST4_ANIM_ID;
    }

    /**
     * 当前女仆是否处于 Lost（低血量）激活状态
     */
    public static boolean isLowHpActive(EntityMaid maid) {
        // Always false on the client, because STATES is only filled on the server.
        if (maid == null || maid.level().isClientSide()) return false;
        LostState state = STATES.get(maid.getUUID());
        return state != null && state.lowHpActive;
    }

    /**
     * If any of these reports active, the lost animation does not take over the maid's
     * animationId. Low-health state is still tracked.
     */
    private static boolean isExclusiveEvent(EntityMaid maid) {
        return LonelinessHandler.isChokeActive(maid)
            || PullearHandler.isPullearActive(maid)
            || LaowuPoseHandler.isPoseActive(maid)
            || FoodGuardHandler.isGuardEventActive(maid)
            || MoreDanceHandler.isDanceActive(maid)
            || TailPullInteractionHandler.isInteractionActive(maid)
            || HangMaidHandler.isHangActive(maid)
            || HangTypeHandler.isHangTypeActive(maid)
            || MercyHandler.isMercyActive(maid)
            || RaomingHandler.isRaomingActive(maid)
            || EatTogetherHandler.isEatTogetherActive(maid);
    }

    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        // The record time uses wall-clock milliseconds, not game ticks.
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static void clearMaidAnimation(EntityMaid maid) {
        // Id 0 is one of the ids treated above as idle.
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid,
                new MaidAnimationPackage(maid.getId(), 0));
    }

    private static class LostState {
        boolean lowHpActive = false;
        /**
         * Starts at -1, which matches no tier, so the first low-health tick always makes a random
         * pick.
         */
        int lostCategory = -1;   // 好感分级选择缓存：1=高好感, 2=中好感, 3=低好感, 4=未驯服
        /**
         * Overwritten by the first pick before it is ever returned.
         */
        int currentLostId = LOST3_ANIM_ID;
    }
}
