/*
 * Runs a per-maid "sleep with you" activity on the server. A tamed, idle maid near her owner may
 * randomly walk to him, sit beside him, face him and play one of eight looping animations. If any
 * player hits her while she is walking or sitting, she apologises, flees away from the owner and
 * runs in small circles for a while. Each maid's progress is held in a UUID-keyed state map that
 * `onMaidTick` advances once per tick through numbered phases. The other handlers' status checks
 * and cancel calls keep this activity from overlapping theirs.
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
import com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class SleepWithYouHandler {

    /**
     * Eight consecutive animation ids; the active one is always `SLEEPWITHYOU1_ANIM_ID +
     * animIndex` with `animIndex` in 0..7, so 144..151.
     */
    public static final int SLEEPWITHYOU1_ANIM_ID = 144;
    public static final int SLEEPWITHYOU2_ANIM_ID = 145;
    public static final int SLEEPWITHYOU3_ANIM_ID = 146;
    public static final int SLEEPWITHYOU4_ANIM_ID = 147;
    public static final int SLEEPWITHYOU5_ANIM_ID = 148;
    public static final int SLEEPWITHYOU6_ANIM_ID = 149;
    public static final int SLEEPWITHYOU7_ANIM_ID = 150;
    public static final int SLEEPWITHYOU8_ANIM_ID = 151;

    /**
     * Touch-style animations that may play over the sitting animation without `manageSitPhase`
     * overwriting them.
     */
    private static final int PET_HEAD_ANIM_ID = 105;
    private static final int HUG_ANIM_ID = 106;
    private static final int PETREACTION_ANIM_ID = 177;
    private static final int PETREACTION_HOLD_ANIM_ID = 178;

    /**
     * Phase values kept in `SleepWithYouState.phase`; only WALK and SIT count as active for
     * `isSleepWithYouActive`, and the three PANIC phases follow a player's attack.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_WALK = 1;
    private static final int PHASE_SIT = 2;
    private static final int PHASE_PANIC_DELAY = 3;
    private static final int PHASE_PANIC_FLEE = 4;
    private static final int PHASE_PANIC_CIRCLE = 5;

    /**
     * 300 ticks is 15 seconds at the standard 20 ticks per second.
     */
    private static final int WALK_TIMEOUT_TICKS = 300;
    private static final int PANIC_DELAY_TICKS = 10;
    /**
     * Squared radius for chat broadcasts, so 400.0 means 20 blocks.
     */
    private static final double CHAT_RANGE_SQ = 400.0;
    private static final int PINK_COLOR = 0xFF69B4;

    private static final Random RANDOM = new Random();

    private static final String[] SIT_MESSAGES = {
            "最喜欢躺在主人身边了～",
            "躺在主人身边很有安全感呢～",
            "主人可以躺在你身边么～"
    };

    private static final String[] APOLOGY_MESSAGES = {
            "对不起，主人，我会好好干活的(´×ω×`)",
            "别...别打我，我这就去干活(>﹏<)"
    };

    /**
     * Plain `HashMap` with no locking; it is only touched from server-side paths, which the
     * client-side checks in the event handlers enforce.
     */
    private static final Map<UUID, SleepWithYouState> STATES = new HashMap<>();

    private SleepWithYouHandler() {
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // All state lives on the server; client copies of the maid never touch the map.
        if (maid.level().isClientSide()) {
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        // Every 200 ticks (10 seconds) this prunes entries for maids no longer present on any
        // level and stale interval records.
        if (gameTime % 200 == 0) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
            CompanionSleepInterval.cleanupStale(level);
        }
        // A dead maid drops her state entirely, so a respawned or revived maid starts fresh at
        // PHASE_IDLE with no cooldown.
        if (!maid.isAlive()) {
            if (maid.isMaidInSittingPose()) {
                maid.setInSittingPose(false);
            }
            STATES.remove(maidId);
            CompanionSleepInterval.cleanup(maidId);
            return;
        }

        // State is created lazily on the first live tick, so every maid that reaches the later
        // code has an entry.
        SleepWithYouState state = STATES.get(maidId);
        if (state == null) {
            state = STATES.computeIfAbsent(maidId, (k) -> new SleepWithYouState());
        }

        // Turning the feature off mid-activity ends it without the panic path, which restores any
        // saved work task.
        if (!ModConfig.CONFIG.sleepWithYouEnabled.get()) {
            if (state.phase != PHASE_IDLE) {
                endSleepWithYou(maid, state, false);
            }
            return;
        }

        if (state.phase == PHASE_IDLE) {
            tryTrigger(maid, state, gameTime);
            return;
        }

        switch (state.phase) {
            case PHASE_WALK:
                manageWalkPhase(maid, state, gameTime);
                break;
            case PHASE_SIT:
                manageSitPhase(maid, state, gameTime);
                break;
            case PHASE_PANIC_DELAY:
                managePanicDelay(maid, state, gameTime);
                break;
            case PHASE_PANIC_FLEE:
                managePanicFlee(maid, state, gameTime);
                break;
            case PHASE_PANIC_CIRCLE:
                managePanicCircle(maid, state, gameTime);
                break;
        }
    }

    /**
     * Uses the Pre damage event so the reaction happens before the damage is applied; the event
     * itself is left uncancelled.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) {
            return;
        }

        if (maid.level().isClientSide()) {
            return;
        }

        // Only WALK and SIT react; a maid already panicking is not restarted by further hits.
        if (!isSleepWithYouActive(maid)) {
            return;
        }

        Entity attacker = event.getSource().getEntity();
        // Any player, not only the owner, triggers the panic response.
        if (!(attacker instanceof Player)) {
            return;
        }

        SleepWithYouState state = STATES.get(maid.getUUID());
        if (state == null) {
            return;
        }

        endSleepWithYou(maid, state, true);
    }

    /**
     * Rolls once per tick while idle, so the configured probability is a per-tick chance; with
     * 0.001 the trigger averages about one every 1000 eligible ticks.
     */
    private static void tryTrigger(EntityMaid maid, SleepWithYouState state, long gameTime) {
        if (!canTrigger(maid, state, gameTime)) {
            return;
        }

        double probability = ModConfig.CONFIG.sleepWithYouTriggerProbability.get();
        if (probability <= 0) {
            return;
        }
        // `nextDouble()` is in [0, 1), so a probability of 1.0 or more always passes and anything
        // at or below 0 never does.
        if (RANDOM.nextDouble() >= probability) {
            return;
        }

        LivingEntity owner = maid.getOwner();
        if (!(owner instanceof Player)) {
            return;
        }

        trigger(maid, state, (Player) owner, gameTime);
    }

    /**
     * Every gate must pass: config, tame and alive, no cooldown or interval, not asleep, swimming,
     * in water or riding, idle task, heart and food strictly above their thresholds, owner an
     * alive player within detect range, and none of the other activities running.
     */
    private static boolean canTrigger(EntityMaid maid, SleepWithYouState state, long gameTime) {
        if (!ModConfig.CONFIG.sleepWithYouEnabled.get()) {
            return false;
        }
        if (!maid.isTame()) {
            return false;
        }
        if (!maid.isAlive()) {
            return false;
        }
        if (LostStateHandler.isLowHpActive(maid)) {
            return false;
        }
        if (RaomingHandler.isRaomingActive(maid)) {
            return false;
        }
        // A value of -1 means no cooldown has been set yet.
        if (state.cooldownEndTick >= 0 && gameTime < state.cooldownEndTick) {
            return false;
        }
        if (CompanionSleepInterval.isInInterval(maid.getUUID(), gameTime)) {
            return false;
        }
        if (maid.isSleeping()) {
            return false;
        }
        if (maid.isVisuallySwimming()) {
            return false;
        }
        if (maid.isInWater()) {
            return false;
        }
        if (maid.isPassenger()) {
            return false;
        }
        if (!(maid.getTask() instanceof TaskIdle)) {
            return false;
        }

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) {
            return false;
        }
        if (stats.heart <= ModConfig.CONFIG.sleepWithYouHeartThreshold.get()) {
            return false;
        }
        if (stats.food <= ModConfig.CONFIG.foodLowThreshold.get()) {
            return false;
        }

        LivingEntity owner = maid.getOwner();
        if (!(owner instanceof Player)) {
            return false;
        }
        if (!owner.isAlive()) {
            return false;
        }
        double detectRange = ModConfig.CONFIG.sleepWithYouDetectRange.get();
        // Detect range uses full 3D squared distance, unlike the horizontal checks used once the
        // activity is running.
        if (maid.distanceToSqr(owner) > detectRange * detectRange) {
            return false;
        }

        if (CompanionHandler.isCompanionActive(maid)) {
            return false;
        }
        if (FleeHandler.isFleeActive(maid)) {
            return false;
        }
        if (MercyHandler.isMercyActive(maid)) {
            return false;
        }
        if (FlattenHandler.isFlattenActive(maid)) {
            return false;
        }
        if (LonelinessHandler.isAnyInteractionActive(maid)) {
            return false;
        }
        if (TailPullInteractionHandler.isInteractionActive(maid)) {
            return false;
        }
        if (MoreDanceHandler.isDanceActive(maid)) {
            return false;
        }
        if (CutdownHandler.isCutdownActive(maid)) {
            return false;
        }
        if (FoodGuardHandler.isGuardEventActive(maid)) {
            return false;
        }
        if (LaowuPoseHandler.isPoseActive(maid)) {
            return false;
        }

        return true;
    }

    /**
     * Clears every competing activity before taking over, then starts the walk toward the owner.
     */
    private static void trigger(EntityMaid maid, SleepWithYouState state, Player owner, long gameTime) {
        UUID maidId = maid.getUUID();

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
        MercyHandler.cancelMercy(maid);

        if (MaidsitHandler.isInMaidsit(maidId)) {
            MaidsitHandler.leaveMaidsit(maid);
        }
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }
        // Must run after the other activities are cancelled and before the phase changes, so the
        // task saved is the one the maid had before this activity.
        saveWorkModeAndSwitchToIdle(maid, state);

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // Missing stats count as the higher-sleep group.
        boolean lowSleepGroup = stats != null && stats.sleep < ModConfig.CONFIG.sleepWithYouSleepBoundary.get();
        state.animIndex = nextAnimIndex(state.lastAnimIndex, lowSleepGroup);
        state.phase = PHASE_WALK;
        state.walkStartTick = gameTime;
        // Cooldown is counted from the trigger tick, so its length includes the walk, the sitting
        // time and any panic.
        state.cooldownEndTick = gameTime + ModConfig.CONFIG.sleepWithYouCooldownTicks.get();
        state.ownerUuid = owner.getUUID();

        CompanionSleepInterval.recordTrigger(maidId, gameTime,
                ModConfig.CONFIG.companionSleepWithYouIntervalSeconds.get());

        maid.getNavigation().stop();
        // Speed 0.6 is the navigation speed modifier also used for every other move in this
        // handler.
        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
    }

    /**
     * Ends the activity if the owner is gone or dead, the maid is riding, the owner is beyond
     * twice the detect range horizontally, or 300 ticks pass without arriving.
     */
    private static void manageWalkPhase(EntityMaid maid, SleepWithYouState state, long gameTime) {
        Player owner = getOwner(maid, state);
        if (owner == null || !owner.isAlive()) {
            endSleepWithYou(maid, state, false);
            return;
        }

        if (maid.isPassenger()) {
            endSleepWithYou(maid, state, false);
            return;
        }

        double giveUpRange = ModConfig.CONFIG.sleepWithYouDetectRange.get() * 2.0;
        if (horizontalDistanceSq(maid, owner) > giveUpRange * giveUpRange) {
            endSleepWithYou(maid, state, false);
            return;
        }

        if (gameTime - state.walkStartTick > WALK_TIMEOUT_TICKS) {
            endSleepWithYou(maid, state, false);
            return;
        }

        // The path is re-issued every tick so the maid follows an owner who keeps moving.
        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);

        double arriveRange = ModConfig.CONFIG.sleepWithYouArriveRange.get();
        if (horizontalDistanceSq(maid, owner) <= arriveRange * arriveRange) {
            enterSitPhase(maid, state, owner, gameTime);
        }
    }

    /**
     * Called once on arrival, so the +2 favorability, greeting bubble and first hearts happen once
     * per activity.
     */
    private static void enterSitPhase(EntityMaid maid, SleepWithYouState state, Player owner, long gameTime) {
        state.phase = PHASE_SIT;
        maid.getNavigation().stop();

        maid.setInSittingPose(true);

        spawnHeartParticles(maid);
        maid.getFavorabilityManager().add(2);
        // Config holds seconds; multiplying by 20 gives ticks, for example 5 seconds becomes 100
        // ticks.
        state.heartCdEndTick = gameTime + ModConfig.CONFIG.sleepWithYouHeartIntervalSeconds.get() * 20L;

        String rawText = SIT_MESSAGES[RANDOM.nextInt(SIT_MESSAGES.length)];
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        setMaidAnimation(maid, SLEEPWITHYOU1_ANIM_ID + state.animIndex);

        maid.getLookControl().setLookAt(owner);
    }

    /**
     * Keeps the maid seated next to the owner until the owner leaves the exit range horizontally,
     * dies or unloads, or the maid becomes a passenger.
     */
    private static void manageSitPhase(EntityMaid maid, SleepWithYouState state, long gameTime) {
        Player owner = getOwner(maid, state);
        if (owner == null || !owner.isAlive()) {
            endSleepWithYou(maid, state, false);
            return;
        }

        if (maid.isPassenger()) {
            endSleepWithYou(maid, state, false);
            return;
        }

        double exitRange = ModConfig.CONFIG.sleepWithYouOwnerExitRange.get();
        if (horizontalDistanceSq(maid, owner) > exitRange * exitRange) {
            endSleepWithYou(maid, state, false);
            return;
        }

        maid.getLookControl().setLookAt(owner);

        // Hearts repeat every configured interval while sitting, for example at ticks T, T+100,
        // T+200 with a 5-second interval.
        if (gameTime >= state.heartCdEndTick) {
            spawnHeartParticles(maid);
            state.heartCdEndTick = gameTime + ModConfig.CONFIG.sleepWithYouHeartIntervalSeconds.get() * 20L;
        }

        int animId = SLEEPWITHYOU1_ANIM_ID + state.animIndex;
        boolean coexistTouch = maid.animationId == PET_HEAD_ANIM_ID
                || maid.animationId == HUG_ANIM_ID
                || maid.animationId == PETREACTION_ANIM_ID
                || maid.animationId == PETREACTION_HOLD_ANIM_ID;
        // The sitting animation is only restored when no flatten, choke, ear-pull or touch
        // animation owns the maid, and only if it differs, so packets are not resent every tick.
        if (!FlattenHandler.isFlattenActive(maid)
                && !LonelinessHandler.isChokeActive(maid)
                && !PullearHandler.isPullearActive(maid)
                && !coexistTouch
                && maid.animationId != animId) {
            setMaidAnimation(maid, animId);
        }
    }

    /**
     * Waits out the 10-tick delay set in `endSleepWithYou`, then chooses a flee point on the line
     * from the owner through the maid.
     */
    private static void managePanicDelay(EntityMaid maid, SleepWithYouState state, long gameTime) {
        if (gameTime < state.panicDelayEndTick) {
            return;
        }

        Player owner = getOwner(maid, state);
        if (owner == null || !owner.isAlive()) {
            finishPanic(maid, state);
            return;
        }

        double fleeDistance = ModConfig.CONFIG.sleepWithYouFleeDistance.get();
        double dx = maid.getX() - owner.getX();
        double dz = maid.getZ() - owner.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Normalises the owner-to-maid direction; example: owner at (0,0), maid at (3,4) gives
        // dist 5, direction (0.6,0.8), and with flee distance 8 the target is (4.8, 6.4). A maid
        // standing on the owner falls back to the +X direction.
        if (dist > 0.001) {
            dx /= dist;
            dz /= dist;
        } else {
            dx = 1.0;
            dz = 0.0;
        }

        state.panicFleeTargetX = owner.getX() + dx * fleeDistance;
        // The target keeps the maid's own height, since only X and Z are offset.
        state.panicFleeTargetY = maid.getY();
        state.panicFleeTargetZ = owner.getZ() + dz * fleeDistance;
        state.phase = PHASE_PANIC_FLEE;

        maid.getNavigation().stop();
        maid.getNavigation().moveTo(state.panicFleeTargetX, state.panicFleeTargetY, state.panicFleeTargetZ, 0.6);
    }

    /**
     * Runs toward the flee point until within 2 blocks (squared distance 4.0), then starts
     * circling from where she stopped.
     */
    private static void managePanicFlee(EntityMaid maid, SleepWithYouState state, long gameTime) {
        // `panicEndTick` is an absolute deadline, so panic ends on time even if the flee point is
        // never reached.
        if (gameTime >= state.panicEndTick) {
            finishPanic(maid, state);
            return;
        }

        double distSq = maid.distanceToSqr(state.panicFleeTargetX, state.panicFleeTargetY, state.panicFleeTargetZ);
        if (distSq <= 4.0) {
            maid.getNavigation().stop();
            state.phase = PHASE_PANIC_CIRCLE;
            state.panicCircleStartTick = gameTime;
            state.panicCircleCenterX = maid.getX();
            state.panicCircleCenterZ = maid.getZ();
        } else {
            maid.getNavigation().moveTo(state.panicFleeTargetX, state.panicFleeTargetY, state.panicFleeTargetZ, 0.6);
        }
    }

    /**
     * Steers toward one of ten points on a radius-2 circle, advancing 36 degrees per tick; after
     * 13 ticks the index is 3, an angle of 108 degrees.
     */
    private static void managePanicCircle(EntityMaid maid, SleepWithYouState state, long gameTime) {
        if (gameTime >= state.panicEndTick) {
            finishPanic(maid, state);
            return;
        }

        long elapsedCircle = gameTime - state.panicCircleStartTick;
        double angle = (elapsedCircle % 10) * (Math.PI * 2 / 10.0);
        double circleX = state.panicCircleCenterX + Math.cos(angle) * 2.0;
        double circleZ = state.panicCircleCenterZ + Math.sin(angle) * 2.0;

        maid.getNavigation().moveTo(circleX, maid.getY(), circleZ, 0.6);
    }

    /**
     * Shared exit for the walk and sit phases; `playerAttackEnded` chooses between the panic
     * sequence and an immediate return to idle with the work task restored.
     */
    private static void endSleepWithYou(EntityMaid maid, SleepWithYouState state, boolean playerAttackEnded) {
        long gameTime = maid.level().getGameTime();

        // Recorded so the next trigger's `nextAnimIndex` moves to a different animation.
        state.lastAnimIndex = state.animIndex;

        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        int animId = SLEEPWITHYOU1_ANIM_ID + state.animIndex;
        // The animation is cleared only if it is still this activity's, so an overlaid touch or
        // other handler's animation is left alone.
        if (maid.animationId == animId) {
            clearMaidAnimation(maid);
        }

        maid.getNavigation().stop();

        if (playerAttackEnded) {
            String rawText = APOLOGY_MESSAGES[RANDOM.nextInt(APOLOGY_MESSAGES.length)];
            showPinkChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));
            state.phase = PHASE_PANIC_DELAY;
            state.panicDelayEndTick = gameTime + PANIC_DELAY_TICKS;
            int circleTicks = ModConfig.CONFIG.sleepWithYouFleeCircleSeconds.get() * 20;
            // Total panic length is the 10-tick delay, the configured circling seconds in ticks
            // and 80 more ticks; for 5 seconds that is 10 + 100 + 80 = 190 ticks.
            state.panicEndTick = gameTime + PANIC_DELAY_TICKS + circleTicks + 40L + 40L;
        } else {
            restoreWorkMode(maid, state);
            state.phase = PHASE_IDLE;
        }
    }

    /**
     * Closes a panic sequence: back to idle, saved work task restored, movement stopped.
     */
    private static void finishPanic(EntityMaid maid, SleepWithYouState state) {
        state.phase = PHASE_IDLE;
        restoreWorkMode(maid, state);
        maid.getNavigation().stop();
    }

    /**
     * 公开取消入口：结束正在进行的陪睡。
     */
    public static void cancelSleepWithYou(EntityMaid maid) {
        SleepWithYouState state = STATES.get(maid.getUUID());
        if (state == null || state.phase == PHASE_IDLE) {
            return;
        }
        endSleepWithYou(maid, state, false);
    }

    /**
     * True only while walking or sitting; the panic phases report false.
     */
    public static boolean isSleepWithYouActive(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) {
            return false;
        }

        SleepWithYouState state = STATES.get(maid.getUUID());
        return state != null && (state.phase == PHASE_WALK || state.phase == PHASE_SIT);
    }

    /**
     * Indices 0..3 form the low-sleep group and 4..7 the other; within the current group the index
     * advances by one and wraps. Example: last 7, not low-sleep gives 4 + ((7-4+1) % 4) = 4; a
     * last index from the other group, or the initial -1, gives the group's first index.
     */
    private static int nextAnimIndex(int lastAnimIndex, boolean lowSleepGroup) {
        int base = lowSleepGroup ? 0 : 4;
        if (lastAnimIndex >= base && lastAnimIndex < base + 4) {
            return base + ((lastAnimIndex - base + 1) % 4);
        }
        return base;
    }

    /**
     * Resolves the owner saved at trigger time from the server level each call, returning null
     * when that entity is absent or not a player.
     */
    private static Player getOwner(EntityMaid maid, SleepWithYouState state) {
        if (state.ownerUuid == null) {
            return null;
        }

        Entity entity = ((ServerLevel) maid.level()).getEntity(state.ownerUuid);
        return entity instanceof Player player ? player : null;
    }

    /**
     * Ignores height, so an owner on a bed one block up still counts as within arrive or exit
     * range.
     */
    private static double horizontalDistanceSq(EntityMaid maid, Entity owner) {
        double dx = maid.getX() - owner.getX();
        double dz = maid.getZ() - owner.getZ();
        return dx * dx + dz * dz;
    }

    /**
     * Sets the server-side animation fields and pushes the same id to nearby clients so they play
     * it.
     */
    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static void spawnHeartParticles(EntityMaid maid) {
        NetworkHandler.sendToNearby(maid,
                new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));
    }

    /**
     * Id 0 is sent to nearby clients as the cleared animation.
     */
    private static void clearMaidAnimation(EntityMaid maid) {
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    /**
     * Keeps the first saved task if one is already stored, so a repeated call cannot overwrite the
     * real work task with the idle one; an idle or null task is not saved.
     */
    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, SleepWithYouState state) {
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

    /**
     * Clears the saved task after restoring it, so a second call does nothing.
     */
    private static void restoreWorkMode(EntityMaid maid, SleepWithYouState state) {
        if (state.savedWorkTask != null) {
            maid.setTask(state.savedWorkTask);
            state.savedWorkTask = null;
        }
    }

    /**
     * Shows the line in the maid's bubble in hot pink (0xFF69B4), while `broadcastMessage` sends
     * it uncoloured to chat.
     */
    private static void showPinkChatBubble(EntityMaid maid, String text) {
        Component pinkMsg = Component.literal(text).withColor(PINK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pinkMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    /**
     * Per-maid progress; tick fields are absolute game times, with -1 meaning not yet set.
     */
    private static class SleepWithYouState {
        int phase = PHASE_IDLE;
        int animIndex = 0;
        /**
         * -1 lies outside both animation groups, so the first trigger starts at the group's first
         * index.
         */
        int lastAnimIndex = -1;
        long walkStartTick = -1;
        long cooldownEndTick = -1;
        long heartCdEndTick = -1;
        UUID ownerUuid;
        long panicDelayEndTick = -1;
        long panicEndTick = -1;
        double panicFleeTargetX;
        double panicFleeTargetY;
        double panicFleeTargetZ;
        long panicCircleStartTick = -1;
        double panicCircleCenterX;
        double panicCircleCenterZ;
        IMaidTask savedWorkTask;
    }
}
