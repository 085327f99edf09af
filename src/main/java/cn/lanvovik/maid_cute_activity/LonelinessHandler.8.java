package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import java.util.List;
import java.util.Random;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    private static final Random RANDOM = new Random();

    /**
     * Show-off lines, one of which is picked at random each time.
     */
    private static final List<Component> SHOW_OFF_MESSAGES = List.of(
            Component.literal("主人喜欢这个吗"),
            Component.literal("主人，酒狐给你摇尾巴啦～")
    );

    // Request types: 1 pet head, 2 hug, 3 tail brush, 4 show off
    private static void tryTriggerRequests(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        // A new request starts only when no other event, phase or animation is running, so at most
        // one behaviour owns the maid at a time.
        if (LostStateHandler.isLowHpActive(maid)) return;
        if (RaomingHandler.isRaomingActive(maid)) return;
        if (state.jijijiTrapped) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        // End ticks use a negative value for "not running", so zero or more means an animation is
        // still playing.
        if (state.goheiDanceEndTick >= 0) return;
        if (maid.isSleeping()) return;
        if (state.activeRequestType != 0) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;
        if (state.kunAnimEndTick >= 0L) return;
        if (state.tailBitePhase > 0) return;
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.escapeEventPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (maid.isInWater()) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;
        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;

        int heartHigh = ModConfig.CONFIG.heartHighThreshold.get();
        int heartLow = ModConfig.CONFIG.heartLowThreshold.get();
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // When there are no stats, 50 is assumed, and the thresholds are compared against that.
        int heart = stats != null ? stats.heart : 50;
        double distSq = maid.distanceToSqr(owner);

        // With the idle-only option on, a maid doing any task other than TaskIdle never asks.
        if ((Boolean) ModConfig.CONFIG.maidRequestIdleOnly.get()) {
            if (!(maid.getTask() instanceof TaskIdle)) return;
        }

        // Config values are in seconds and game ticks run at 20 per second, so 30 s becomes 600
        // ticks.
        int maidRequestIntervalTicks = ModConfig.CONFIG.maidRequestTriggerIntervalSeconds.get() * 20;
        // A negative tick means no request has fired yet, so the first one is not held back. After
        // that, any high-heart request delays all three by the shared interval.
        boolean maidRequestIntervalOk = state.maidRequestAnyTriggerTick < 0 || gameTime >= state.maidRequestAnyTriggerTick + maidRequestIntervalTicks;
        // The three high-heart requests are tried in a fixed order (pet head, hug, tail brush),
        // and each makes its own roll. A later one only gets a chance when every earlier one is
        // cooling down, out of range or fails its roll. With both eligible at 0.1 each, a hug
        // fires on 0.9 × 0.1 = 0.09 of calls.
        if (heart >= heartHigh && maidRequestIntervalOk) {
            double prob = ModConfig.CONFIG.maidRequestPetHeadProbability.get();
            double range = ModConfig.CONFIG.maidRequestPetHeadRange.get();
            int cooldownSec = ModConfig.CONFIG.maidRequestPetHeadCooldownSeconds.get();
            int cooldownTicks = cooldownSec * 20;
            // Squared distance is compared with range squared to avoid a square root. For example,
            // a range of 4 allows distSq up to 16.
            if (prob > 0 && distSq <= range * range
                    && (state.maidRequestPetHeadCooldownEnd < 0 || gameTime >= state.maidRequestPetHeadCooldownEnd)) {
                // nextDouble() returns a value in [0, 1), so a probability of 1 always fires.
                // Probabilities of 0 or less were already excluded above.
                if (RANDOM.nextDouble() < prob) {
                    state.activeRequestType = 1;
                    state.requestingPlayerId = owner.getUUID();
                    // Cooldowns are stored as absolute game ticks. A negative value means the
                    // cooldown was never started.
                    state.maidRequestPetHeadCooldownEnd = gameTime + cooldownTicks;
                    state.maidRequestAnyTriggerTick = gameTime;
                    saveWorkModeAndSwitchToIdle(maid, state);
                    // A sitting maid stays in place and is not sent to walk to the owner.
                    if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                    }
                    maid.setBegging(true);
                    // nextInt(size) throws when the list is empty, so each message list needs at
                    // least one entry.
                    Component randomPetMsg = PET_HEAD_REQUEST_MESSAGES.get(RANDOM.nextInt(PET_HEAD_REQUEST_MESSAGES.size()));
                    broadcastMessage(maid,randomPetMsg);
                    showChatBubble(maid, randomPetMsg);
                    return;
                }
            }
            double hugProb = ModConfig.CONFIG.maidRequestHugProbability.get();
            double hugRange = ModConfig.CONFIG.maidRequestHugRange.get();
            int hugCooldownSec = ModConfig.CONFIG.maidRequestHugCooldownSeconds.get();
            int hugCooldownTicks = hugCooldownSec * 20;
            if (hugProb > 0 && distSq <= hugRange * hugRange
                    && (state.maidRequestHugCooldownEnd < 0 || gameTime >= state.maidRequestHugCooldownEnd)) {
                if (RANDOM.nextDouble() < hugProb) {
                    state.activeRequestType = 2;
                    state.requestingPlayerId = owner.getUUID();
                    state.maidRequestHugCooldownEnd = gameTime + hugCooldownTicks;
                    state.maidRequestAnyTriggerTick = gameTime;
                    saveWorkModeAndSwitchToIdle(maid, state);
                    if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                    }
                    maid.setBegging(true);
                    Component randomHugMsg = HUG_REQUEST_MESSAGES.get(RANDOM.nextInt(HUG_REQUEST_MESSAGES.size()));
                    broadcastMessage(maid, randomHugMsg);
                    showChatBubble(maid, randomHugMsg);
                    return;
                }
            }
            double tailBrushProb = ModConfig.CONFIG.maidRequestTailBrushProbability.get();
            double tailBrushRange = ModConfig.CONFIG.maidRequestTailBrushRange.get();
            int tailBrushCooldownSec = ModConfig.CONFIG.maidRequestTailBrushCooldownSeconds.get();
            int tailBrushCooldownTicks = tailBrushCooldownSec * 20;
            // Here the roll is part of the same condition, which behaves the same as the nested
            // checks above.
            if (tailBrushProb > 0 && distSq <= tailBrushRange * tailBrushRange
                    && (state.maidRequestTailBrushCooldownEnd < 0 || gameTime >= state.maidRequestTailBrushCooldownEnd)
                    && RANDOM.nextDouble() < tailBrushProb) {
                state.activeRequestType = 3;
                state.requestingPlayerId = owner.getUUID();
                state.maidRequestTailBrushCooldownEnd = gameTime + tailBrushCooldownTicks;
                state.maidRequestAnyTriggerTick = gameTime;
                saveWorkModeAndSwitchToIdle(maid, state);
                // Navigation is stopped whether or not she sits. Speed is zeroed only when
                // standing, and the previous base value is kept in state first.
                maid.getNavigation().stop();
                if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    state.savedSpeedForTailBrush = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
                    maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
                }
                // Face the same way as the owner so the tail points toward them
                float yaw = owner.getYRot();
                // Body, head and entity yaw are all set so that the head and body face the same
                // way.
                maid.setYRot(yaw);
                maid.yHeadRot = yaw;
                maid.yBodyRot = yaw;
                maid.animationId = 107;
                // The animation time is wall-clock milliseconds, not game ticks.
                maid.animationRecordTime = System.currentTimeMillis();
                // The id is set locally and also sent to nearby clients so that they play the same
                // animation.
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 107));
                Component randomTailMsg = TAIL_BRUSH_REQUEST_MESSAGES.get(RANDOM.nextInt(TAIL_BRUSH_REQUEST_MESSAGES.size()));
                broadcastMessage(maid, randomTailMsg);
                showChatBubble(maid, randomTailMsg);
                return;
            }
        }
        // Show-off needs heart strictly above the low threshold. It is also reached when heart is
        // high but no high-heart request fired.
        if (heart <= heartLow) {
            return;
        }
        double showOffProb = ModConfig.CONFIG.maidShowOffProbability.get();
        double showOffRange = ModConfig.CONFIG.maidShowOffRange.get();
        int showOffCooldownSec = ModConfig.CONFIG.maidShowOffCooldownSeconds.get();
        int showOffCooldownTicks = showOffCooldownSec * 20;
        // Show-off never updates maidRequestAnyTriggerTick and never calls
        // saveWorkModeAndSwitchToIdle, so the shared request interval neither blocks it nor is
        // reset by it.
        if (showOffProb > 0 && distSq <= showOffRange * showOffRange
                && (state.maidShowOffCooldownEnd < 0 || gameTime >= state.maidShowOffCooldownEnd)
                && state.askFoodPhase == 0 && state.goToBedPhase == 0) {
            if (RANDOM.nextDouble() < showOffProb) {
                state.activeRequestType = 4;
                state.requestingPlayerId = owner.getUUID();
                state.maidShowOffCooldownEnd = gameTime + showOffCooldownTicks;
                int showOffDurationSec = ModConfig.CONFIG.maidShowOffDurationSeconds.get();
                int showOffDurationTicks = showOffDurationSec * 20;
                // Show-off ends at a fixed tick, independent of its cooldown.
                state.showOffEndTick = gameTime + showOffDurationTicks;
                if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
                maid.animationId = 104;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 104));
                maid.getLookControl().setLookAt(owner);
                Component randomShowOffMsg = SHOW_OFF_MESSAGES.get(RANDOM.nextInt(SHOW_OFF_MESSAGES.size()));
                broadcastMessage(maid, randomShowOffMsg);
                showChatBubble(maid, randomShowOffMsg);
                return;
            }
        }
    }

    /**
     * Sleep handling, with the same busy-state guards as requests.
     */
    private static void tryTriggerSleepEvents(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        if (state.jijijiTrapped) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        if (state.goheiDanceEndTick >= 0) return;
        if (maid.isSleeping()) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.escapeEventPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;

        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;

        int sleepLow = ModConfig.CONFIG.sleepLowThreshold.get();
        int kunThreshold = ModConfig.CONFIG.kunEventThreshold.get();

        MaidStatsHandler.MaidStats sStats = MaidStatsHandler.getStats(maid);
        int sleep = sStats != null ? sStats.sleep : 50;
        // The kun event is checked before the activeRequestType guard, so it can fire while a
        // request is pending. It sets only its cooldown and the animation, not kunAnimEndTick.
        if (ModConfig.CONFIG.kunEventEnabled.get() && sleep <= kunThreshold
                && state.kunAnimEndTick < 0L && state.tailBitePhase == 0
                && (state.kunEventCooldownEnd < 0L || gameTime >= state.kunEventCooldownEnd)) {
            // Returning here also skips the sleep request for this call, not just the kun event.
            if (maid.isInWater()) return;
            int cooldownSec = ModConfig.CONFIG.kunEventCooldownSeconds.get();
            int cooldownTicks = cooldownSec * 20;
            state.kunEventCooldownEnd = gameTime + cooldownTicks;
            maid.animationId = 108;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 108));
            return;
        }
        // The remaining guards apply only to the sleep request.
        if (state.activeRequestType != 0) return;
        if (state.kunAnimEndTick >= 0L) return;
        if (state.tailBitePhase > 0) return;
        if (sleep > sleepLow) return;
        double prob = ModConfig.CONFIG.sleepRequestProbability.get();
        if (prob <= 0) return;
        if (maid.isInWater()) return;

        double dist = maid.distanceToSqr(owner);
        double range = ModConfig.CONFIG.sleepRequestRange.get();
        int cooldownSec = ModConfig.CONFIG.sleepRequestCooldownSeconds.get();
        int cooldownTicks = cooldownSec * 20;
        if (dist <= range * range
                && (state.maidSleepRequestCooldownEnd < 0L || gameTime >= state.maidSleepRequestCooldownEnd)) {
            if (RANDOM.nextDouble() < prob) {
                state.activeRequestType = 5;
                state.requestingPlayerId = owner.getUUID();
                state.maidSleepRequestCooldownEnd = gameTime + cooldownTicks;
                saveWorkModeAndSwitchToIdle(maid, state);
                int gameLockDurationSec = ModConfig.CONFIG.sleepRequestGameLostDurationSeconds.get();
                int gameLockDurationTicks = gameLockDurationSec * 20;
                // The request stays active until this tick unless something else ends it first.
                state.sleepRequestEndTick = gameTime + gameLockDurationTicks;
                if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
                maid.animationId = 109;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 109));
                Component randomSleepMsg = SLEEP_REQUEST_MESSAGES.get(RANDOM.nextInt(SLEEP_REQUEST_MESSAGES.size()));
                broadcastMessage(maid,  randomSleepMsg);
                showChatBubble(maid, randomSleepMsg);
            }
        }
    }

    /**
     * Food handling: a hunger request first, then a chance of a tail bite while sitting.
     */
    private static void tryTriggerFoodEvents(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        if (state.jijijiTrapped) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        if (state.goheiDanceEndTick >= 0) return;
        if (maid.isSleeping()) return;
        if (state.activeRequestType != 0) return;

        if (state.kunAnimEndTick >= 0L) return;
        if (state.tailBitePhase > 0) return;
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.escapeEventPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;

        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;

        int foodLow = ModConfig.CONFIG.foodLowThreshold.get();
        MaidStatsHandler.MaidStats fStats = MaidStatsHandler.getStats(maid);
        // When there are no stats, food is taken as 50.
        int food = fStats != null ? fStats.food : 50;
        if (food > foodLow) return;

        if (maid.isInWater()) return;

        double hungerProb = ModConfig.CONFIG.hungerEventProbability.get();
        // Hunger probability 0 disables the request but still lets the tail bite below run.
        if (hungerProb > 0) {
            double dist = maid.distanceToSqr(owner);
            double range = ModConfig.CONFIG.hungerEventRange.get();
            int cooldownSec = ModConfig.CONFIG.hungerEventCooldownSeconds.get();
            int cooldownTicks = cooldownSec * 20;
            if (dist <= range * range
                    && (state.maidHungerRequestCooldownEnd < 0L || gameTime >= state.maidHungerRequestCooldownEnd)) {
                if (RANDOM.nextDouble() < hungerProb) {
                    state.activeRequestType = 6;
                    state.requestingPlayerId = owner.getUUID();
                    state.maidHungerRequestCooldownEnd = gameTime + cooldownTicks;
                    saveWorkModeAndSwitchToIdle(maid, state);
                    int hungerGameLockSec = ModConfig.CONFIG.hungerEventGameLostDurationSeconds.get();
                    int hungerLockTicks = hungerGameLockSec * 20;
                    state.hungerRequestEndTick = gameTime + hungerLockTicks;
                    if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                    }
                    maid.animationId = 110;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 110));
                    Component randomHungerMsg = HUNGER_MESSAGES.get(RANDOM.nextInt(HUNGER_MESSAGES.size()));
                    broadcastMessage(maid,  randomHungerMsg);
                    showChatBubble(maid, randomHungerMsg);
                    return;
                }
            }
        }

        // Sitting means the sitting pose or maidsit. The tail bite is tried only when no hunger
        // request fired, since that path returns first.
        boolean isSitting = maid.isMaidInSittingPose() || MaidsitHandler.isInMaidsit(maid.getUUID());
        if (isSitting) {
            double tailBiteProb = ModConfig.CONFIG.tailBiteEventProbability.get();
            if (tailBiteProb > 0
                    && (state.tailBiteCooldownEnd < 0L || gameTime >= state.tailBiteCooldownEnd)) {
                if (RANDOM.nextDouble() < tailBiteProb) {
                    // The cooldown is fixed at 20 × 60 = 1200 ticks (60 s), not read from config.
                    // The animation window is 250 ticks, or 12.5 s.
                    state.tailBiteCooldownEnd = gameTime + 20 * 60;
                    state.tailBitePhase = 1;
                    state.tailBiteAnimEndTick = gameTime + 250L;
                    maid.animationId = 113;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid,
                            new MaidAnimationPackage(maid.getId(), 113));
                }
            }
        }
    }
}
