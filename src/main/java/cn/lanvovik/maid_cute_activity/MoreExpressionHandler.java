/*
 * Decides on the server when a tamed maid with low heart stat briefly plays a sad or wuyu
 * expression, and tells nearby clients with a packet carrying the maid UUID, an animation index
 * and a duration in ticks. Each maid tick first expires or cancels a running expression when
 * conflicting states appear, then starts a new one once the cooldown has passed and canTrigger
 * agrees. A player's attack cancels a running expression. The forceTrigger variants start one
 * immediately, skipping the cooldown and some checks. Per-maid state uses -1 for unset ticks, and
 * a zero-duration packet signals cancellation.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class MoreExpressionHandler {

    /**
     * These indexes are sent in the packet; 1 means wuyu and 0 means sad.
     */
    private static final int ANIM_SAD = 0;
    private static final int ANIM_WUYU = 1;

    /**
     * An entry is created for every living maid ticking on the server, even while the feature is
     * disabled, because computeIfAbsent runs before the config check.
     */
    private static final Map<UUID, MoreExpressionState> STATES = new HashMap<>();
    private static final Random RANDOM = new Random();

    private MoreExpressionHandler() {
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        // The periodic cleanup runs before the alive check, so a dead maid's tick can also trigger
        // it.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        MoreExpressionState state = STATES.computeIfAbsent(maidId, k -> new MoreExpressionState());

        // Natural expiry resets the state without sending a packet; clients expire it from their
        // own end tick.
        if (state.activeUntilTick >= 0 && gameTime >= state.activeUntilTick) {
            state.activeUntilTick = -1L;
        }

        // Each cancel sets activeUntilTick to -1, so the later checks in this tick skip an
        // expression that is already cancelled.
        if (state.activeUntilTick >= 0 && (LostStateHandler.isLowHpActive(maid) || RaomingHandler.isRaomingActive(maid))) {
            cancelMoreExpression(maid);
        }

        if (state.activeUntilTick >= 0 && maid.isLeashed()) {
            cancelMoreExpression(maid);
        }

        if (state.activeUntilTick >= 0 && (MaidBellHandler.isLostBellActive(maid) || MaidBellHandler.isPullbackActive(maid))) {
            cancelMoreExpression(maid);
        }

        // Disabling the feature cancels a running expression but keeps the cooldown.
        if (!ModConfig.CONFIG.moreExpressionEnabled.get()) {
            if (state.activeUntilTick >= 0) {
                cancelMoreExpression(maid);
            }
            return;
        }

        if (state.activeUntilTick >= 0) return;

        // Cooldown runs from the start of the expression, not its end. For example, a start at
        // tick 1000 with 5 s duration and 30 s cooldown is active until 1100 and can retrigger
        // from 1600. A cooldown shorter than the duration is held back by the check above.
        if (state.cooldownEndTick >= 0 && gameTime < state.cooldownEndTick) return;

        if (!canTrigger(maid)) return;

        int animIndex = RANDOM.nextBoolean() ? ANIM_WUYU : ANIM_SAD;
        // Seconds become ticks at 20 per second, so 5 s gives 100 ticks.
        int durationTicks = ModConfig.CONFIG.moreExpressionDurationSeconds.get() * 20;

        state.activeUntilTick = gameTime + durationTicks;
        // The cast to long happens before multiplying, so the cooldown product is computed in long
        // arithmetic.
        state.cooldownEndTick = gameTime + ((long) ModConfig.CONFIG.moreExpressionCooldownSeconds.get() * 20L);

        NetworkHandler.sendToNearby(maid, new MoreExpressionPacket(maidId, animIndex, durationTicks));
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        // Checks the entity responsible for the damage, so only damage credited to a player
        // cancels the expression.
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof Player)) return;

        if (isMoreExpressionActive(maid)) {
            cancelMoreExpression(maid);
        }
    }

    /**
     * Every condition must hold: tamed, alive, not leashed, not sleeping, heart stat strictly
     * below the low threshold, and none of the listed activities running.
     */
    private static boolean canTrigger(EntityMaid maid) {
        if (!maid.isTame()) return false;
        if (!maid.isAlive()) return false;
        if (maid.isLeashed()) return false;
        if (maid.isSleeping()) return false;
        if (LostStateHandler.isLowHpActive(maid)) return false;
        if (RaomingHandler.isRaomingActive(maid)) return false;
        if (AfraidWeaponHandler.isAfraidWeaponActive(maid)) return false;
        if (MaidBellHandler.isLostBellActive(maid)) return false;
        if (MaidBellHandler.isPullbackActive(maid)) return false;

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return false;
        // With a threshold of 30, a heart stat of 29 passes and 30 blocks.
        if (stats.heart >= ModConfig.CONFIG.heartLowThreshold.get()) return false;

        if (CompanionHandler.isCompanionActive(maid)) return false;
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) return false;
        if (FleeHandler.isFleeActive(maid)) return false;
        if (MercyHandler.isMercyActive(maid)) return false;
        if (FlattenHandler.isFlattenActive(maid)) return false;
        if (LonelinessHandler.isAnyInteractionActive(maid)) return false;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return false;
        if (MoreDanceHandler.isDanceActive(maid)) return false;
        if (FoodGuardHandler.isGuardEventActive(maid)) return false;
        if (LaowuPoseHandler.isPoseActive(maid)) return false;
        if (PullearHandler.isPullearActive(maid)) return false;

        return true;
    }

    /**
     * Always false on the client. An expired entry is reset to -1 here as a side effect.
     */
    public static boolean isMoreExpressionActive(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return false;
        MoreExpressionState state = STATES.get(maid.getUUID());
        if (state == null || state.activeUntilTick < 0) return false;

        long gameTime = maid.level().getGameTime();
        if (gameTime >= state.activeUntilTick) {
            state.activeUntilTick = -1L;
            return false;
        }
        return true;
    }

    /**
     * Sends the cancel packet whenever an entry exists, even if nothing was playing; the cooldown
     * is left unchanged. Maids without an entry get nothing.
     */
    public static void cancelMoreExpression(EntityMaid maid) {
        MoreExpressionState state = STATES.get(maid.getUUID());
        if (state == null) return;

        state.activeUntilTick = -1L;
        NetworkHandler.sendToNearby(maid, new MoreExpressionPacket(maid.getUUID(), 0, 0));
    }

    /**
     * Keeps the low-heart and leash checks but ignores the cooldown and activity checks,
     * restarting any running expression with a new choice and a fresh cooldown.
     */
    public static void forceTriggerForReject(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.moreExpressionEnabled.get()) return;

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        if (stats.heart >= ModConfig.CONFIG.heartLowThreshold.get()) return;

        if (maid.isLeashed()) return; // 绑绳状态跳过

        MoreExpressionState state = STATES.computeIfAbsent(maid.getUUID(), k -> new MoreExpressionState());

        int animIndex = RANDOM.nextBoolean() ? ANIM_WUYU : ANIM_SAD;
        int durationTicks = ModConfig.CONFIG.moreExpressionDurationSeconds.get() * 20;

        long gameTime = maid.level().getGameTime();
        state.activeUntilTick = gameTime + durationTicks;
        state.cooldownEndTick = gameTime + ((long) ModConfig.CONFIG.moreExpressionCooldownSeconds.get() * 20L);

        NetworkHandler.sendToNearby(maid, new MoreExpressionPacket(maid.getUUID(), animIndex, durationTicks));
    }

    /**
     * Has no heart-stat or cooldown check. It is skipped only for leash, low HP, roaming and the
     * two bell states.
     */
    public static void forceTrigger(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.moreExpressionEnabled.get()) return;

        if (maid.isLeashed()) return;
        if (LostStateHandler.isLowHpActive(maid)) return;
        if (RaomingHandler.isRaomingActive(maid)) return;
        if (MaidBellHandler.isLostBellActive(maid)) return;
        if (MaidBellHandler.isPullbackActive(maid)) return;

        MoreExpressionState state = STATES.computeIfAbsent(maid.getUUID(), k -> new MoreExpressionState());

        int animIndex = RANDOM.nextBoolean() ? ANIM_WUYU : ANIM_SAD;
        int durationTicks = ModConfig.CONFIG.moreExpressionDurationSeconds.get() * 20;

        long gameTime = maid.level().getGameTime();
        state.activeUntilTick = gameTime + durationTicks;
        state.cooldownEndTick = gameTime + ((long) ModConfig.CONFIG.moreExpressionCooldownSeconds.get() * 20L);

        NetworkHandler.sendToNearby(maid, new MoreExpressionPacket(maid.getUUID(), animIndex, durationTicks));
    }

    /**
     * Uses the same checks and effects as forceTrigger.
     */
    public static void forceTriggerForComfortOwner(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.moreExpressionEnabled.get()) return;

        if (maid.isLeashed()) return;
        if (LostStateHandler.isLowHpActive(maid)) return;
        if (RaomingHandler.isRaomingActive(maid)) return;
        if (MaidBellHandler.isLostBellActive(maid)) return;
        if (MaidBellHandler.isPullbackActive(maid)) return;

        MoreExpressionState state = STATES.computeIfAbsent(maid.getUUID(), k -> new MoreExpressionState());

        int animIndex = RANDOM.nextBoolean() ? ANIM_WUYU : ANIM_SAD;
        int durationTicks = ModConfig.CONFIG.moreExpressionDurationSeconds.get() * 20;

        long gameTime = maid.level().getGameTime();
        state.activeUntilTick = gameTime + durationTicks;
        state.cooldownEndTick = gameTime + ((long) ModConfig.CONFIG.moreExpressionCooldownSeconds.get() * 20L);

        NetworkHandler.sendToNearby(maid, new MoreExpressionPacket(maid.getUUID(), animIndex, durationTicks));
    }

    /**
     * -1 in either field means no active expression or no cooldown.
     */
    private static class MoreExpressionState {
        long activeUntilTick = -1;
        long cooldownEndTick = -1;
    }
}
