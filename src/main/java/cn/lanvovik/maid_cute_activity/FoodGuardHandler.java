/*
 * Makes nearby maids react when a cake is bitten. onCakeBite picks the eligible maids around the
 * cake, and triggerGuard starts a chase for each one. The per-tick handler then drives the chase,
 * one attack with a spoken line and a sound, and a short hiss phase, and finally restores the
 * maid's previous work task. Separately, on every tenth tick a maid with a cake block nearby may
 * say a found-cake line, limited per maid by a configured interval. All per-maid data lives in
 * STATES keyed by UUID, where phase 0 means idle, 1 chasing and 2 hissing after the attack.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class FoodGuardHandler {

    /**
     * Animation id sent to clients for the whole guard; endGuardEvent clears the animation only
     * while it is still this id.
     */
    private static final int HAIQI_ANIM_ID = 135;
    /**
     * Length of phase 2: 36 ticks, about 1.8 seconds at 20 ticks per second.
     */
    private static final int HAIQI_TICKS = 36;
    /**
     * Squared distance, so the maid attacks once she is within 2 blocks; comparing squares avoids
     * a square root.
     */
    private static final double ATTACK_RANGE_SQ = 4.0;
    /**
     * Squared reach passed to MaidChatMessage.broadcast; 400 corresponds to 20 blocks.
     */
    private static final double CHAT_RANGE_SQ = 400.0;
    private static final int PINK_COLOR = 0xFF69B4;

    private static final Random RANDOM = new Random();
    private static final String[] FOUND_CAKE_MESSAGES = {
            "发现蛋糕！！！",
            "蛋糕get！！！",
            "嘿嘿嘿我的蛋糕！"
    };
    private static final String[] GUARD_MESSAGES = {
            "别动我蛋糕！！！",
            "蛋糕是我的！！！",
            "给我走开！！远离我的蛋糕！！"
    };

    /**
     * Per-maid state, created lazily either by the speech check or by a trigger, and removed in
     * onMaidTick once the maid is seen dead; only server-side code paths touch it.
     */
    private static final Map<UUID, FoodGuardState> STATES = new HashMap<>();

    private FoodGuardHandler() {
    }

    /**
     * The search box is a cube around the cake centre, e.g. range 6 for a cake at (10,64,10) spans
     * x 4.5 to 16.5. The eater itself, dead maids, maids busy in flatten or pullear, and maids
     * failing canMaidGuard are skipped. Every remaining maid starts her own chase of the same
     * eater.
     */
    public static void onCakeBite(ServerLevel level, BlockPos cakePos, LivingEntity eater) {
        if (!ModConfig.CONFIG.foodGuardEnabled.get()) return;

        double range = ModConfig.CONFIG.foodGuardDetectRange.get();
        // Block centre, so the box is symmetric around the cake.
        double cakeX = cakePos.getX() + 0.5;
        double cakeY = cakePos.getY() + 0.5;
        double cakeZ = cakePos.getZ() + 0.5;

        List<EntityMaid> maids = level.getEntitiesOfClass(
                EntityMaid.class,
                new AABB(cakeX - range, cakeY - range, cakeZ - range,
                        cakeX + range, cakeY + range, cakeZ + range)
        );

        for (EntityMaid maid : maids) {
            if (maid == eater || !maid.isAlive()) continue;
            if (FlattenHandler.isFlattenActive(maid)) continue;
            if (PullearHandler.isPullearActive(maid)) continue;
            if (!canMaidGuard(maid)) continue;

            triggerGuard(maid, eater);
        }
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // STATES is maintained on the server only, so client ticks stop here.
        if (maid.level().isClientSide) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        FoodGuardState state = STATES.get(maidId);

        // Runs before the null check because it may create the state for a maid that has none yet.
        handleCakeDetectionSpeech(maid, gameTime);

        if (state == null) return;

        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        // The state may exist with phase 0 just to hold the speech timer.
        if (state.phase > 0) {
            manageGuardEvent(maid, state, gameTime);
        }

        // Periodically drop states of maids that no longer exist in any level
        if (gameTime % 200 == 0) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }
    }

    /**
     * Checks run from cheapest to most expensive: config and status flags first, then the
     * every-10-ticks gate, and the block scan in hasCakeInRange last.
     */
    private static void handleCakeDetectionSpeech(EntityMaid maid, long gameTime) {
        if (!ModConfig.CONFIG.foodGuardEnabled.get()) return;
        if (FlattenHandler.isFlattenActive(maid)) return;
        if (PullearHandler.isPullearActive(maid)) return;
        if (!canMaidSpeakFoundCake(maid)) return;
        if (maid.isSleeping()) return;
        if (LonelinessHandler.isAnyInteractionActive(maid)) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        if (gameTime % 10 != 0) return;
        if (!hasCakeInRange(maid)) return;

        FoodGuardState state = STATES.computeIfAbsent(maid.getUUID(), k -> new FoodGuardState());
        // No found-cake line while a guard is running.
        if (state.phase > 0) return;

        int intervalTicks = ModConfig.CONFIG.foodGuardSpeakIntervalSeconds.get() * 20;
        // -1 means this maid has never spoken. E.g. with a 30 second interval, a line at tick 1000
        // sets the next allowed tick to 1600, and the 10-tick gate means the next line comes on
        // the first multiple of 10 at or after it.
        if (state.nextCakeSpeechTick < 0 || gameTime >= state.nextCakeSpeechTick) {
            String rawText = FOUND_CAKE_MESSAGES[RANDOM.nextInt(FOUND_CAKE_MESSAGES.length)];

            showPinkChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));

            state.nextCakeSpeechTick = gameTime + intervalTicks;
        }
    }

    /**
     * Passengers are skipped, although their state is still created. Before chasing, this cancels
     * loneliness, tail-pull and dance interactions, gets the maid up from sitting or maidsit and
     * wakes her. A second bite during a guard retargets the chase and resets the phase start tick.
     */
    private static void triggerGuard(EntityMaid maid, LivingEntity eater) {
        UUID maidId = maid.getUUID();
        long gameTime = maid.level().getGameTime();
        FoodGuardState state = STATES.computeIfAbsent(maidId, k -> new FoodGuardState());

        if (maid.isPassenger()) {
            return;
        }

        LonelinessHandler.cancelInteractionEventsForFoodGuard(maid);
        TailPullInteractionHandler.cancelInteraction(maid);
        MoreDanceHandler.cancelDance(maid);

        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        if (MaidsitHandler.isInMaidsit(maidId)) {
            MaidsitHandler.leaveMaidsit(maid);
        }

        if (maid.isSleeping()) {
            maid.stopSleeping();
        }

        // If an earlier trigger already saved a task it is kept, so restoreWorkMode puts back the
        // original work task rather than the idle one.
        saveWorkModeAndSwitchToIdle(maid, state);

        state.phase = 1;
        state.targetUuid = eater.getUUID();
        state.phaseStartTick = gameTime;

        // The old path is cleared first; 0.6 is the speed modifier used for the whole chase.
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(
                eater.getX(), eater.getY(), eater.getZ(),
                0.6
        );

        setMaidAnimation(maid, HAIQI_ANIM_ID);

    }

    /**
     * Runs each server tick while phase is 1 or 2; sleeping is interrupted, and the animation is
     * re-sent if something else replaced it.
     */
    private static void manageGuardEvent(EntityMaid maid, FoodGuardState state, long gameTime) {
        if (maid.isSleeping()) {
            maid.stopSleeping();
        }

        if (maid.animationId != HAIQI_ANIM_ID) {
            setMaidAnimation(maid, HAIQI_ANIM_ID);
        }

        // Phase 1: chase the eater; phase 2: play the hiss animation after the attack
        if (state.phase == 1) {
            // The target is re-resolved by UUID every tick, so one that died or can no longer be
            // found in this level ends the guard.
            Entity target = ((ServerLevel) maid.level()).getEntity(state.targetUuid);
            if (target instanceof LivingEntity livingTarget && livingTarget.isAlive()) {
                maid.getLookControl().setLookAt(livingTarget);

                // E.g. a 15 second timeout is 300 ticks, so a chase started at tick 1000 ends on
                // the first tick after 1300, provided the target is still alive.
                int timeoutTicks = ModConfig.CONFIG.foodGuardChaseTimeoutSeconds.get() * 20;
                if (gameTime - state.phaseStartTick > timeoutTicks) {
                    endGuardEvent(maid, state, true);
                    return;
                }

                double distSq = maid.distanceToSqr(livingTarget);
                // The attack happens once: the phase moves to 2 right after it, and later ticks
                // only face the target.
                if (distSq <= ATTACK_RANGE_SQ) {
                    maid.getNavigation().stop();

                    attackTarget(maid, livingTarget);

                    String rawText = GUARD_MESSAGES[RANDOM.nextInt(GUARD_MESSAGES.length)];
                    showPinkChatBubble(maid, rawText);
                    broadcastMessage(maid, Component.literal(rawText));
                    maid.playSound(ModSounds.MAID_HAIQI.get(), 1.0F, 1.0F);

                    state.phase = 2;
                    state.phaseEndTick = gameTime + HAIQI_TICKS;
                    setMaidAnimation(maid, HAIQI_ANIM_ID);
                } else {
                    // The path is recomputed every tick toward the target's current position.
                    maid.getNavigation().moveTo(livingTarget.getX(), livingTarget.getY(), livingTarget.getZ(), 0.6);
                }
            } else {
                endGuardEvent(maid, state, true);
            }
        } else if (state.phase == 2) {
            Entity target = ((ServerLevel) maid.level()).getEntity(state.targetUuid);
            if (target instanceof LivingEntity livingTarget && livingTarget.isAlive()) {
                maid.getLookControl().setLookAt(livingTarget);
            }

            // Phase 2 ends 36 ticks after the attack tick, whether or not the target is still
            // around.
            if (gameTime >= state.phaseEndTick) {
                endGuardEvent(maid, state, true);
            }
        }
    }

    /**
     * One hit whose amount is the maid's ATTACK_DAMAGE attribute, credited to her as a mob attack;
     * swing only plays the arm motion.
     */
    private static void attackTarget(EntityMaid maid, LivingEntity target) {
        float attackDamage = (float) maid.getAttributeValue(Attributes.ATTACK_DAMAGE);
        target.hurt(maid.damageSources().mobAttack(maid), attackDamage);
        maid.swing(InteractionHand.MAIN_HAND);
    }

    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        // animationRecordTime is wall-clock milliseconds, not game ticks.
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    /**
     * Does nothing when no guard is running; otherwise it ends the guard the same way a finished
     * guard ends.
     */
    public static void cancelGuard(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        FoodGuardState state = STATES.get(maidId);
        if (state == null || state.phase <= 0) return;
        endGuardEvent(maid, state, true);
    }

    /**
     * Resets to phase 0 with -1 tick markers, matching a fresh state, then restores the saved
     * task. The animation is reset to 0 only while it is still the guard's, so one set by another
     * handler is kept.
     */
    private static void endGuardEvent(EntityMaid maid, FoodGuardState state, boolean clearAnimation) {
        if (clearAnimation && maid.animationId == HAIQI_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }

        state.phase = 0;
        state.targetUuid = null;
        state.phaseStartTick = -1;
        state.phaseEndTick = -1;

        restoreWorkMode(maid, state);
    }

    /**
     * Untamed maids always guard; tamed maids guard only while heart is below the threshold, e.g.
     * threshold 30 lets heart 29 guard but not 30.
     */
    private static boolean canMaidGuard(EntityMaid maid) {
        if (!maid.isTame()) return true;
        int heart = getMaidHeart(maid);
        return heart < ModConfig.CONFIG.foodGuardHeartThreshold.get();
    }

    /**
     * Unlike canMaidGuard, tamed maids qualify only when heart is strictly above
     * heartLowThreshold.
     */
    private static boolean canMaidSpeakFoundCake(EntityMaid maid) {
        if (!maid.isTame()) return true;
        return getMaidHeart(maid) > ModConfig.CONFIG.heartLowThreshold.get();
    }

    public static boolean isGuardEventActive(EntityMaid maid) {
        FoodGuardState state = STATES.get(maid.getUUID());
        return state != null && state.phase > 0;
    }

    private static int getMaidHeart(EntityMaid maid) {
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // Maids without stats are treated as having heart 50 in both threshold checks.
        return stats != null ? stats.heart : 50;
    }

    /**
     * Scans a cube of side 2r+1 around the maid's block, with r the range rounded up; range 4.5
     * gives r 5, so up to 11*11*11 = 1331 lookups, stopping at the first cake.
     */
    private static boolean hasCakeInRange(EntityMaid maid) {
        double range = ModConfig.CONFIG.foodGuardDetectRange.get();
        BlockPos center = maid.blockPosition();
        int r = (int) Math.ceil(range);

        for (BlockPos pos : BlockPos.betweenClosed(
                center.getX() - r, center.getY() - r, center.getZ() - r,
                center.getX() + r, center.getY() + r, center.getZ() + r)) {
            if (isCakeBlock(maid.level().getBlockState(pos))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isCakeBlock(BlockState state) {
        // Plain cakes and every candle cake count.
        return state.is(Blocks.CAKE) || state.is(BlockTags.CANDLE_CAKES);
    }

    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, FoodGuardState state) {
        if (state.savedWorkTask != null) return;

        IMaidTask currentTask = maid.getTask();
        // An idle maid or one without a task is left as is, so restoreWorkMode later has nothing
        // to put back.
        if (currentTask == null || currentTask instanceof TaskIdle) return;

        state.savedWorkTask = currentTask;
        maid.setTask(TaskManager.getIdleTask());
    }

    private static void restoreWorkMode(EntityMaid maid, FoodGuardState state) {
        if (state.savedWorkTask == null) return;
        maid.setTask(state.savedWorkTask);
        // Cleared so that the next guard saves afresh.
        state.savedWorkTask = null;
    }

    private static void showPinkChatBubble(EntityMaid maid, String text) {
        Component pinkMsg = Component.literal(text).withColor(PINK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pinkMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    private static class FoodGuardState {
        int phase = 0;
        UUID targetUuid;
        long phaseStartTick = -1;
        long phaseEndTick = -1;
        /**
         * Unlike the phase fields, this one is not reset by endGuardEvent, so the speech limit
         * carries across guards.
         */
        long nextCakeSpeechTick = -1;
        IMaidTask savedWorkTask;
    }
}
