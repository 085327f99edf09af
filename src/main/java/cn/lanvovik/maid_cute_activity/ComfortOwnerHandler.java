/*
 * Runs a server-side "comfort the owner" sequence for one maid at a time. It starts when the owner
 * interacts with her while holding ModItems.REQUST_PAPER, or types a fixed chat command while
 * looking at her. triggerComfort reads her stats and then walks her over for a head-pat, makes her
 * flee, or has her refuse. Progress is kept in the static STATES map keyed by maid UUID, and
 * onMaidTick advances it through the walk, head-pat and flee phases. Every way out goes through
 * endComfort, which clears the animation, restores any saved work task and removes the entry.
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

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class ComfortOwnerHandler {
    /**
     * This id is sent in animation packets and compared with maid.animationId, so endComfort and
     * manageHeadpatOther only act on the animation this class set.
     */
    public static final int HEADPATOTHER_ANIM_ID = 179;
    /**
     * The head-pat length in game ticks: animEndTick is the start tick plus 106, and the owner's
     * buffs are given once it passes.
     */
    private static final int HEADPATOTHER_DURATION_TICKS = 106;
    private static final double INTERACT_RANGE = 6.0;
    private static final double CHAT_RANGE_SQ = 400.0;
    private static final double ARRIVE_RANGE = 1.5;
    private static final double FLEE_DISTANCE = 5.0;
    /**
     * This is measured from startTick in every phase, so any sequence ends once more than 200
     * ticks have passed since it was triggered.
     */
    private static final long WALK_TIMEOUT_TICKS = 200;

    /**
     * These are the values stored in ComfortState.phase, and a STATES entry whose phase is
     * PHASE_IDLE counts as inactive.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_WALK_TO_OWNER = 1;
    private static final int PHASE_HEADPATOTHER = 2;
    private static final int PHASE_FLEE = 3;

    private static final int BLACK_COLOR = 0x000000;

    private static final String[] GENTLE_MESSAGES = {
            "真拿主人没办法呢...",
            "好啦好啦...摸摸主人啦...",
            "好啦好啦...主人乖..."
    };

    private static final String[] REFUSE_MESSAGES = {
            "不要...主人就知道欺负我...不给你摸...",
            "天天欺负我...才不给你摸...",
            "呜，好难过...才不给你摸..."
    };

    /**
     * Holds server-side progress per maid UUID. Entries are created in triggerComfort and removed
     * in endComfort.
     */
    private static final Map<UUID, ComfortState> STATES = new HashMap<>();
    private static final Random RANDOM = new Random();

    private ComfortOwnerHandler() {
    }

    /**
     * Lets other handlers check whether a sequence is running. It returns false on the client
     * because STATES is only filled by server-side code.
     */
    public static boolean isComfortOwnerActive(EntityMaid maid) {
        if (maid == null) {
            return false;
        }
        if (maid.level().isClientSide()) {
            return false;
        }
        ComfortState state = STATES.get(maid.getUUID());
        return state != null && state.phase != PHASE_IDLE;
    }

    /**
     * Ends a running sequence early with the same cleanup as a normal finish. It does nothing when
     * the maid has no active entry.
     */
    public static void cancelComfortOwner(EntityMaid maid) {
        ComfortState state = STATES.get(maid.getUUID());
        if (state == null || state.phase == PHASE_IDLE) {
            return;
        }
        endComfort(maid, state);
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof EntityMaid maid)) {
            return;
        }
        if (maid.level().isClientSide()) {
            return;
        }
        if (!maid.isAlive()) {
            return;
        }
        Player player = event.getEntity();
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        if (!player.getMainHandItem().is(ModItems.REQUST_PAPER.get())) {
            return;
        }
        if (!maid.isTame() || !maid.isOwnedBy(serverPlayer)) {
            return;
        }

        // Cancelling with SUCCESS stops further handling of this right-click, so the maid's normal
        // interaction does not also run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        triggerComfort(serverPlayer, maid);
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        if (event.getRawText() == null) {
            return;
        }
        // Only an exact match after trimming whitespace triggers the sequence; any other text is
        // left as ordinary chat.
        if (!event.getRawText().trim().equals("#求摸头")) {
            return;
        }
        ServerPlayer player = event.getPlayer();
        ServerLevel level = (ServerLevel) player.level();
        // The command is swallowed even when no maid is being aimed at, so it never appears in
        // chat.
        event.setCanceled(true);

        EntityMaid maid = pickAimedMaid(player, level);
        if (maid == null) {
            return;
        }
        triggerComfort(player, maid);
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }
        UUID maidId = maid.getUUID();
        ComfortState state = STATES.get(maidId);
        if (state == null || state.phase == PHASE_IDLE) {
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        // Runs the cleanup over the shared STATES map when the game time is a multiple of 200. It
        // only fires while some maid has an active entry and ticks on that exact tick.
        if (gameTime % 200 == 0) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }
        if (!maid.isAlive()) {
            endComfort(maid, state);
            return;
        }

        Player owner = getOwner(level, state);
        if (owner == null || !owner.isAlive()) {
            endComfort(maid, state);
            return;
        }
        // If any of these other activities takes over the maid, the sequence ends; these are the
        // same states that block triggerComfort.
        if (FlattenHandler.isFlattenActive(maid)
                || LonelinessHandler.isChokeActive(maid)
                || PullearHandler.isPullearActive(maid)
                || HangMaidHandler.isHangActive(maid)
                || HangTypeHandler.isHangTypeActive(maid)) {
            endComfort(maid, state);
            return;
        }

        if (gameTime - state.startTick > WALK_TIMEOUT_TICKS) {
            endComfort(maid, state);
            return;
        }

        switch (state.phase) {
            case PHASE_WALK_TO_OWNER -> manageWalkToOwner(maid, state, owner, gameTime);
            case PHASE_HEADPATOTHER -> manageHeadpatOther(maid, state, owner, gameTime);
            case PHASE_FLEE -> manageFlee(maid, state, gameTime);
            default -> {
            }
        }
    }

    /**
     * Holds the maid in place during the head-pat so a hit does not push her away; the walking and
     * fleeing phases still take knockback.
     */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) {
            return;
        }
        ComfortState state = STATES.get(maid.getUUID());
        if (state != null && state.phase == PHASE_HEADPATOTHER) {
            event.setCanceled(true);
        }
    }

    /**
     * Requires a live, tamed maid owned by this player who is not asleep and not in any of the
     * five blocking states. It then cancels every other activity so that none of them drives her
     * animation, pathing or task during the sequence.
     */
    private static void triggerComfort(ServerPlayer player, EntityMaid maid) {
        if (maid.level().isClientSide()) {
            return;
        }
        if (!maid.isAlive()) {
            return;
        }
        if (!maid.isTame() || !maid.isOwnedBy(player)) {
            return;
        }
        if (FlattenHandler.isFlattenActive(maid)) {
            return;
        }
        if (LonelinessHandler.isChokeActive(maid)) {
            return;
        }
        if (PullearHandler.isPullearActive(maid)) {
            return;
        }
        if (HangMaidHandler.isHangActive(maid)) {
            return;
        }
        if (HangTypeHandler.isHangTypeActive(maid)) {
            return;
        }
        if (maid.isSleeping()) {
            return;
        }

        LonelinessHandler.cancelInteractionEventsForFoodGuard(maid);
        TailPullInteractionHandler.cancelInteraction(maid);
        MoreDanceHandler.cancelDance(maid);
        FoodGuardHandler.cancelGuard(maid);
        PullwbHandler.cancelPullwb(maid);
        LaowuPoseHandler.cancelPose(maid);
        PullearHandler.cancelPullear(maid);
        LonelinessHandler.cancelChokeEvent(maid);
        CompanionHandler.cancelCompanion(maid);
        BegFoodHandler.cancelBegFood(maid);
        SleepWithYouHandler.cancelSleepWithYou(maid);
        MercyHandler.cancelMercy(maid);
        MaidBellHandler.cancelBegging(maid);
        MaidBellHandler.cancelLostBell(maid);
        MaidBellHandler.cancelPullback(maid);
        EatTogetherHandler.cancelEatTogether(maid);
        MoreExpressionHandler.cancelMoreExpression(maid);
        AfraidWeaponHandler.cancelAfraidWeapon(maid);

        // 若在坐垫上则先起身
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) {
            MaidsitHandler.leaveMaidsit(maid);
        }

        // 停止正在使用的物品
        if (maid.isUsingItem()) {
            maid.stopUsingItem();
        }

        // computeIfAbsent reuses an existing entry on a repeat trigger. That keeps its
        // savedWorkTask, so the guard in saveWorkModeAndSwitchToIdle does not replace it with the
        // idle task.
        ComfortState state = STATES.computeIfAbsent(maid.getUUID(), k -> new ComfortState());
        state.ownerUuid = player.getUUID();
        state.startTick = ((ServerLevel) maid.level()).getGameTime();

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getOrCreateStats(maid);
        int heartLow = ModConfig.CONFIG.heartLowThreshold.get();
        int foodLow = ModConfig.CONFIG.foodLowThreshold.get();
        int sleepLow = ModConfig.CONFIG.sleepLowThreshold.get();
        // Both tests are strict. With a heart threshold of 30, heart 31 (with food and sleep above
        // their thresholds) gives the head-pat and heart 29 makes her flee. Heart exactly 30 falls
        // to the refuse-only branch.
        boolean allHigh = stats.heart > heartLow && stats.food > foodLow && stats.sleep > sleepLow;
        boolean heartLowFlag = stats.heart < heartLow;

        if (allHigh) {
            saveWorkModeAndSwitchToIdle(maid, state);

            boolean sitting = maid.isMaidInSittingPose();
            // 4.0 is a squared horizontal distance, so a maid already seated within 2 blocks pats
            // in place instead of walking over.
            boolean alreadyNearSitting = sitting && horizontalDistanceSq(maid, player) <= 4.0;

            // 停止乞食状态
            if (maid.isBegging()) {
                maid.setBegging(false);
            }
            // 清除其它动画，避免干扰摸头动画
            if (maid.animationId != 0) {
                clearMaidAnimation(maid);
            }

            // This starts the head-pat at once, as manageWalkToOwner does on arrival, but with
            // keepSitting set so that she stays seated.
            if (alreadyNearSitting) {
                state.keepSitting = true;
                state.phase = PHASE_HEADPATOTHER;
                state.animEndTick = ((ServerLevel) maid.level()).getGameTime() + HEADPATOTHER_DURATION_TICKS;
                maid.getNavigation().stop();
                maid.getLookControl().setLookAt(player);
                setMaidAnimation(maid, HEADPATOTHER_ANIM_ID);

                String msg = GENTLE_MESSAGES[RANDOM.nextInt(GENTLE_MESSAGES.length)];
                showBlackChatBubble(maid, msg);
                broadcastMessage(maid, Component.literal(msg));
            } else {
                // She is stood up before pathing, because a seated maid would not walk to the
                // owner.
                if (sitting) {
                    maid.setInSittingPose(false);
                }
                state.phase = PHASE_WALK_TO_OWNER;
                maid.getNavigation().stop();
                // The move target is only a starting point; manageWalkToOwner re-issues it every
                // tick because the owner may keep moving.
                maid.getNavigation().moveTo(player.getX(), player.getY(), player.getZ(), 0.6);
            }
        } else if (heartLowFlag) {
            state.phase = PHASE_FLEE;
            state.startTick = ((ServerLevel) maid.level()).getGameTime();
            sayRefuse(maid);
            saveWorkModeAndSwitchToIdle(maid, state);
            startFlee(maid, state, player);
        } else {
            // 心情不低但其它状态不足：触发表情并拒绝，不摸头也不逃跑
            MoreExpressionHandler.forceTriggerForComfortOwner(maid);
            sayRefuse(maid);
            // endComfort removes the entry created above straight away, so this branch leaves no
            // running state.
            endComfort(maid, state);
        }
    }

    /**
     * Re-targets the owner's current position each tick. The head-pat starts once the maid is
     * within 1.5 blocks horizontally (2.25 squared), whatever the height difference.
     */
    private static void manageWalkToOwner(EntityMaid maid, ComfortState state, Player owner, long gameTime) {
        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
        maid.getLookControl().setLookAt(owner);
        if (horizontalDistanceSq(maid, owner) <= ARRIVE_RANGE * ARRIVE_RANGE) {
            state.phase = PHASE_HEADPATOTHER;
            state.keepSitting = false;
            state.animEndTick = gameTime + HEADPATOTHER_DURATION_TICKS;
            maid.getNavigation().stop();
            setMaidAnimation(maid, HEADPATOTHER_ANIM_ID);

            String msg = GENTLE_MESSAGES[RANDOM.nextInt(GENTLE_MESSAGES.length)];
            showBlackChatBubble(maid, msg);
            broadcastMessage(maid, Component.literal(msg));
        }
    }

    /**
     * After animEndTick the owner gets Strength at amplifier 1 (level II) and Regeneration at
     * amplifier 0 (level I), each for 200 ticks, and then the sequence ends.
     */
    private static void manageHeadpatOther(EntityMaid maid, ComfortState state, Player owner, long gameTime) {
        if (gameTime >= state.animEndTick) {
            owner.addEffect(new MobEffectInstance(MobEffects.DAMAGE_BOOST, 200, 1));
            owner.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0));
            endComfort(maid, state);
            return;
        }
        // A seated maid stays put. Otherwise she follows the owner whenever he is more than 1.5
        // blocks away.
        if (state.keepSitting) {
            maid.getNavigation().stop();
        } else if (horizontalDistanceSq(maid, owner) > ARRIVE_RANGE * ARRIVE_RANGE) {
            maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
        } else {
            maid.getNavigation().stop();
        }
        maid.getLookControl().setLookAt(owner);
        // Re-sends the head-pat if something else replaced the animation partway through.
        if (maid.animationId != HEADPATOTHER_ANIM_ID) {
            setMaidAnimation(maid, HEADPATOTHER_ANIM_ID);
        }
    }

    /**
     * Ends at fleeEndTick or once she is within 2 blocks of the target. Using the maid's own Y
     * makes the check horizontal.
     */
    private static void manageFlee(EntityMaid maid, ComfortState state, long gameTime) {
        if (gameTime >= state.fleeEndTick) {
            endComfort(maid, state);
            return;
        }
        if (maid.distanceToSqr(state.fleeTargetX, maid.getY(), state.fleeTargetZ) <= 4.0) {
            endComfort(maid, state);
            return;
        }
        maid.getNavigation().moveTo(state.fleeTargetX, maid.getY(), state.fleeTargetZ, 0.6);
    }

    /**
     * Places the target 5 blocks from the owner along the owner-to-maid direction. For example, a
     * maid at x=2 and an owner at x=0 give the unit direction (1,0) and a target at x=5. If they
     * are under 0.001 apart, it falls back to +X to avoid dividing by zero. The flee lasts at most
     * 120 ticks.
     */
    private static void startFlee(EntityMaid maid, ComfortState state, Player owner) {
        double dx = maid.getX() - owner.getX();
        double dz = maid.getZ() - owner.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist < 0.001) {
            dx = 1.0;
            dz = 0.0;
        } else {
            dx /= dist;
            dz /= dist;
        }
        state.fleeTargetX = owner.getX() + dx * FLEE_DISTANCE;
        state.fleeTargetZ = owner.getZ() + dz * FLEE_DISTANCE;
        state.fleeEndTick = ((ServerLevel) maid.level()).getGameTime() + 120;
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(state.fleeTargetX, maid.getY(), state.fleeTargetZ, 0.6);
    }

    /**
     * Clears the animation only if it is still the head-pat, so one set by another handler is left
     * alone. It then restores the saved task, stops pathing and drops the map entry.
     */
    private static void endComfort(EntityMaid maid, ComfortState state) {
        state.phase = PHASE_IDLE;
        state.animEndTick = -1;
        if (maid.animationId == HEADPATOTHER_ANIM_ID) {
            clearMaidAnimation(maid);
        }
        if (maid.isBegging()) {
            maid.setBegging(false);
        }
        restoreWorkMode(maid, state);
        maid.getNavigation().stop();
        STATES.remove(maid.getUUID());
    }

    /**
     * Looks the owner up in the maid's current level only. An owner who is not in that level gives
     * null, which ends the sequence.
     */
    private static Player getOwner(ServerLevel level, ComfortState state) {
        if (state.ownerUuid == null) {
            return null;
        }
        Entity entity = level.getEntity(state.ownerUuid);
        return entity instanceof Player player ? player : null;
    }

    private static double horizontalDistanceSq(EntityMaid maid, Entity owner) {
        double dx = maid.getX() - owner.getX();
        double dz = maid.getZ() - owner.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Picks the owned maid closest along the player's line of sight. Each maid's body centre is
     * projected onto the look ray, and she counts if she is in front, under 6 blocks along it, and
     * within max(0.5, half width) + 0.5 of the ray. For example, with the eye at the origin
     * looking along +X, a centre at (3, 0, 0.8) and a width of 0.6 give along = 3, an offset of
     * 0.8 and a radius of 1.0, so that maid is a hit. The smallest "along" wins.
     */
    private static EntityMaid pickAimedMaid(ServerPlayer player, ServerLevel level) {
        Vec3 eye = player.getEyePosition(1.0F);
        Vec3 look = player.getLookAngle();
        AABB searchBox = player.getBoundingBox().inflate(INTERACT_RANGE);
        List<EntityMaid> maids = level.getEntitiesOfClass(EntityMaid.class, searchBox,
                m -> m.isAlive() && m.isTame() && m.isOwnedBy(player));

        EntityMaid best = null;
        double bestDist = INTERACT_RANGE;
        for (EntityMaid maid : maids) {
            Vec3 toMaid = maid.position().add(0, maid.getBbHeight() / 2.0, 0).subtract(eye);
            double along = toMaid.dot(look);
            if (along < 0) {
                continue;
            }
            if (along > INTERACT_RANGE) {
                continue;
            }
            Vec3 closest = eye.add(look.x * along, look.y * along, look.z * along);
            double perp = maid.position().add(0, maid.getBbHeight() / 2.0, 0).distanceTo(closest);
            double radius = Math.max(0.5, maid.getBbWidth() / 2.0) + 0.5;
            if (perp <= radius && along < bestDist) {
                bestDist = along;
                best = maid;
            }
        }
        return best;
    }

    private static void sayRefuse(EntityMaid maid) {
        String msg = REFUSE_MESSAGES[RANDOM.nextInt(REFUSE_MESSAGES.length)];
        showBlackChatBubble(maid, msg);
        broadcastMessage(maid, Component.literal(msg));
    }

    private static void showBlackChatBubble(EntityMaid maid, String text) {
        Component blackMsg = Component.literal(text).withColor(BLACK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(blackMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    /**
     * Stores the id and the wall-clock time on the maid, then sends the id to nearby clients so
     * they play it.
     */
    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    /**
     * Animation id 0 is the cleared state, and it is broadcast the same way as a new animation.
     */
    private static void clearMaidAnimation(EntityMaid maid) {
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    /**
     * Does nothing if a task is already saved, or if the maid has no task or is already idle; in
     * those cases restoreWorkMode has nothing to restore.
     */
    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, ComfortState state) {
        if (state.savedWorkTask != null) {
            return;
        }
        IMaidTask currentTask = maid.getTask();
        if (currentTask == null || currentTask instanceof TaskIdle) {
            return;
        }
        state.savedWorkTask = currentTask;
        maid.setTask(TaskManager.getIdleTask());
    }

    private static void restoreWorkMode(EntityMaid maid, ComfortState state) {
        if (state.savedWorkTask == null) {
            return;
        }
        maid.setTask(state.savedWorkTask);
        state.savedWorkTask = null;
    }

    /**
     * Mutable progress for one maid. The tick fields hold game time, and -1 means not set.
     */
    private static class ComfortState {
        int phase = PHASE_IDLE;
        UUID ownerUuid;
        long startTick = -1;
        long animEndTick = -1;
        double fleeTargetX;
        double fleeTargetZ;
        long fleeEndTick = -1;
        boolean keepSitting;
        IMaidTask savedWorkTask;
    }
}
