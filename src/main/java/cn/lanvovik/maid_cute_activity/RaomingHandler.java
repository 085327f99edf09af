/*
 * Drives the raoming animation each server tick, keeping per-maid state in a static map keyed by
 * UUID. A maid qualifies when the feature is enabled, her health is below the configured
 * percentage and she is not leashed. She must also not be sitting, navigating, visually swimming
 * or in water. When she qualifies, the state is marked active and an animation ID is chosen from
 * her heart category. It is written to the maid and sent to nearby clients unless an exclusive
 * activity is running or her current animation is not idle. When the conditions stop holding, a
 * raoming animation still on the maid is reset to 0.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 乱舞逻辑（服务端）。
 *
 * 血量低于配置百分比且未被拴绳、未坐下/移动/游泳/在水中时播放 raoming 动画。
 * 驯服时根据心值：高于高阈值→raoming1；介于阈值之间→raoming2/3 随机；低于低阈值→raoming3。
 * 野生（未驯服）→raoming2/3 随机。
 * 条件不再满足时清除乱舞动画。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class RaomingHandler {
    private RaomingHandler() {}

    /**
     * These are the animationId values this handler writes, and the only ones isRaomingAnimId
     * treats as raoming.
     */
    public static final int RAOMING1_ANIM_ID = 162;
    public static final int RAOMING2_ANIM_ID = 163;
    public static final int RAOMING3_ANIM_ID = 164;

    /** 每个女仆的状态 */
    private static final Map<UUID, RaomingState> STATES = new HashMap<>();

    private static final Random RANDOM = new Random();

    /**
     * The category and ID are never reset when raoming stops, so a maid that raomes again in the
     * same category gets the same animation.
     */
    private static class RaomingState {
        boolean raomingActive = false;
        /** 心值分类：1=高, 2=中, 3=低, 4=野生, -1=未分类 */
        int raomingCategory = -1;
        /** 当前所选 raoming ID（分类不变时保持一致） */
        int currentRaomingId = RAOMING2_ANIM_ID;
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel serverLevel = (ServerLevel) maid.level();
        long currentTick = serverLevel.getGameTime();
        UUID maidUUID = maid.getUUID();

        // Cleanup runs before the alive check, so it happens even on a tick where this maid is
        // dead.
        if (currentTick % 200 == 0) {
            MaidGlobalCleanup.removeIfMissingAnywhere(serverLevel.getServer(), STATES);
        }

        // A dead maid's state is dropped, and a fresh state is created on her next living tick.
        if (!maid.isAlive()) {
            STATES.remove(maidUUID);
            return;
        }

        RaomingState state = STATES.computeIfAbsent(maidUUID, k -> new RaomingState());

        // All three conditions must hold. canPlay below additionally blocks sitting, navigating,
        // swimming and being in water.
        boolean shouldRaoming = ModConfig.CONFIG.raomingEnabled.get()
                && isBelowHealthPercent(maid, ModConfig.CONFIG.raomingHealthPercent.get())
                && !maid.isLeashed();

        boolean inBlockedPose = maid.isMaidInSittingPose();
        boolean isWalking = maid.getNavigation().isInProgress();
        boolean isSwimming = maid.isVisuallySwimming();
        boolean isInWater = maid.isInWater();
        boolean canPlay = !inBlockedPose && !isWalking && !isSwimming && !isInWater;

        if (shouldRaoming && canPlay) {
            state.raomingActive = true;

            // Selection happens before the exclusive check, so the category and the remembered ID
            // stay current even while an exclusive activity is running.
            int targetAnimId = selectRaomingAnimation(maid, state);

            // 独占活动期间跳过动画设置，但保持 raomingActive 确保状态正确
            if (isExclusiveEvent(maid)) {
                return;
            }

            // 仅在当前为空闲动画（0/1）或已是乱舞动画时切换到目标动画
            int currentId = maid.animationId;
            // Only idle IDs 0 and 1 or a raoming ID are replaced. Any other animation is left
            // alone, and the check repeats each tick until the maid is free.
            boolean isFree = currentId == 0 || currentId == 1 || isRaomingAnimId(currentId);
            // Skipping an unchanged ID avoids resending the same animation packet every tick.
            if (isFree && currentId != targetAnimId) {
                setMaidAnimation(maid, targetAnimId);
            }
        } else {
            // 条件不再满足 → 清除乱舞动画和状态
            if (state.raomingActive) {
                // If another animation has replaced the raoming one, it is not cleared, and only
                // the active flag is reset.
                if (isRaomingAnimId(maid.animationId)) {
                    clearMaidAnimation(maid);
                }
                state.raomingActive = false;
            }
        }
    }

    private static boolean isBelowHealthPercent(EntityMaid maid, int percentThreshold) {
        float maxHealth = maid.getMaxHealth();
        // Guards the division below. With max health 20, health 5 gives 25%, which is below a
        // threshold of 30. Exactly 30% is not below 30, because the comparison is strict.
        if (maxHealth <= 0.0f) return false;
        float healthPercent = (maid.getHealth() / maxHealth) * 100.0f;
        return healthPercent < (float) percentThreshold;
    }

    /**
     * 根据对主人心值选择 raoming 动画。
     * 驯服：高于高阈值→1；介于阈值之间→2/3随机；低于低阈值→3。
     * 野生：2/3随机。分类不变时返回记住的 ID。
     */
    private static int selectRaomingAnimation(EntityMaid maid, RaomingState state) {
        int highThreshold = ModConfig.CONFIG.raomingHeartHighThreshold.get();
        int lowThreshold = ModConfig.CONFIG.raomingHeartLowThreshold.get();

        int category;
        if (maid.isTame()) {
            // A tamed maid with no stats record is treated as having heart 50.
            int heart = 50;
            MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
            if (stats != null) {
                heart = stats.heart;
            }
            // With a high threshold of 80 and a low threshold of 30, heart 81 gives category 1,
            // heart 80 or 30 gives category 2, and heart 29 gives category 3.
            if (heart > highThreshold) {
                category = 1;
            } else if (heart >= lowThreshold) {
                category = 2;
            } else {
                category = 3;
            }
        } else {
            category = 4; // 野生
        }

        // Returning the remembered ID keeps the 2-or-3 coin flip from being rerolled every tick. A
        // new roll happens only when the category changes.
        if (state.raomingCategory == category) {
            return state.currentRaomingId;
        }

        int newId;
        if (category == 1) {
            newId = RAOMING1_ANIM_ID;
        } else if (category == 2 || category == 4) {
            // 野生和中等好感度都使用 raoming2/3 随机
            newId = RANDOM.nextBoolean() ? RAOMING2_ANIM_ID : RAOMING3_ANIM_ID;
        } else {
            newId = RAOMING3_ANIM_ID;
        }

        state.raomingCategory = category;
        state.currentRaomingId = newId;
        return newId;
    }

    /** 乱舞仅有3个逻辑动画ID (162-164) */
    private static boolean isRaomingAnimId(int id) {
        return id == RAOMING1_ANIM_ID || id == RAOMING2_ANIM_ID || id == RAOMING3_ANIM_ID;
    }

    public static boolean isRaomingActive(EntityMaid maid) {
        // On the client, and for a null maid, this always reports false because state exists only
        // on the server.
        if (maid == null || maid.level().isClientSide()) return false;
        RaomingState state = STATES.get(maid.getUUID());
        return state != null && state.raomingActive;
    }

    /**
     * Any single active activity in this list is enough to hold back the animation change.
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
                || EatTogetherHandler.isEatTogetherActive(maid);
    }

    private static void setMaidAnimation(EntityMaid maid, int animationId) {
        maid.animationId = animationId;
        // The record time uses wall-clock milliseconds, not game ticks.
        maid.animationRecordTime = System.currentTimeMillis();
        // The packet identifies the maid by her numeric entity ID rather than her UUID.
        NetworkHandler.sendToNearby(maid, new com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage(maid.getId(), animationId));
    }

    private static void clearMaidAnimation(EntityMaid maid) {
        // Resets to 0, the same idle ID that the free check in onMaidTick accepts.
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage(maid.getId(), 0));
    }
}
