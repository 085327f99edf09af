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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * <p>求饶（Mercy）event.</p>
 *
 * <p>Trigger conditions: another hung maid is nearby, the owner is a living player within
 * detect range, and the maid is not busy with any other interaction.</p>
 *
 * <p>Flow:</p>
 * <ol>
 *   <li><b>Trigger</b> - other active interactions are cancelled.</li>
 *   <li><b>Walk to owner</b> - auto-approach owner.</li>
 *   <li><b>Mercy animation</b> - plays animation ID 154 near owner, locked in position.</li>
 *   <li><b>Heart cost</b> - each trigger costs hearts (negative).</li>
 *   <li><b>Work mode behaviour</b> - if maid is in a work mode, the work task is saved and
 *       the maid switches to idle until mercy ends.</li>
 * </ol>
 *
 * <p>End conditions: duration expired, walk timeout, maid hit by an entity, owner gone or dead,
 * owner out of range, or maid became a passenger. On end, restores the saved work task.</p>
 *
 * <p>Maid animation API:</p>
 * <ul>
 *   <li>Set: {@code maid.animationId = 154; NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 154));}</li>
 *   <li>Stop: {@code maid.animationId = 0; NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));}</li>
 * </ul>
 *
 * <p>A mercy message is spoken at animation start as a red text chat bubble
 * and broadcast to nearby players.</p>
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class MercyHandler {
    /** Maid mercy animation ID. */
    public static final int MERCY_ANIM_ID = 154;

    /**
     * Phase is IDLE, then WALK, then MERCY, and every end path goes straight back to IDLE.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_WALK = 1;
    private static final int PHASE_MERCY = 2;

    /**
     * 300 ticks is 15 seconds at 20 ticks per second. The maid gets that long to reach her owner
     * before she gives up.
     */
    private static final int WALK_TIMEOUT_TICKS = 300;
    /**
     * The entity-box query for hung maids runs at most once every 10 ticks per maid. In between,
     * the cached result is reused.
     */
    private static final int HOOKED_MAID_SCAN_INTERVAL_TICKS = 10;
    /**
     * Squared range, so 400 stands for 20 blocks.
     */
    private static final double CHAT_RANGE_SQ = 20.0 * 20.0;
    /** Red colour (0xFF0000) for mercy chat bubble text. */
    private static final int RED_COLOR = 0xFF0000;

    private static final Random RANDOM = new Random();

    /** Messages spoken when the mercy animation starts. */
    private static final String[] MERCY_MESSAGES = {
        "这个女仆好可怜啊，求求主人放过她吧...",
        "主人...要不饶了这个女仆吧...我好怕...",
        "主...主人，可以放了这个女仆吗，我...我好害怕...怕您也会对我怎么做...",
        "主人，这个女仆的铃铛响得让我好心疼啊...求求您放了她吧...",
        "主...主人，要不咱先放下这个女仆吧，主人是不会对我这样的对吗...我有点怕...",
        "看着这个女仆被挂着，我的心好难受啊,可以放了她吗，我好怕...",
    };

    /**
     * Keyed by maid UUID. Entries are only created from server-side ticks, so client-side lookups
     * always find nothing.
     */
    private static final Map<UUID, MercyState> STATES = new HashMap<>();

    private MercyHandler() {
    }

    // tick event

    /**
     * Main mercy logic, runs every server tick per maid.
     *
     * <p>Robustness notes:
     * <ul>
     *   <li>Removes STATES entries for dead maids and periodically for maids missing from the server.</li>
     *   <li>Mercy phase pins maid position to prevent pathfinding from moving them.</li>
     * </ul></p>
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        // Periodic cleanup of stale entries for maids removed from the world
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        // This is checked before computeIfAbsent, so a dead maid never gets a fresh entry.
        if(!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        MercyState state = STATES.computeIfAbsent(maidId, k -> new MercyState());

        // Turning the feature off mid-event still runs endMercy. That clears the animation and
        // hands back any saved work task.
        if (!ModConfig.CONFIG.mercyEnabled.get()) {
            if (state.phase != PHASE_IDLE) {
                endMercy(maid, state);
            }
            return;
        }

        // A maid that triggers this tick only starts the walk checks on the next tick.
        if(state.phase == PHASE_IDLE){
            tryTriggerMercy(maid, state, gameTime);
            return;
        }

        if(state.phase == PHASE_WALK){
            manageWalkPhase(maid, state, gameTime);
        }else if(state.phase == PHASE_MERCY){
            manageMercyPhase(maid, state, gameTime);
        }
    }

    // trigger logic

    private static boolean canTrigger(EntityMaid maid, MercyState state, long gameTime) {
        if(!ModConfig.CONFIG.mercyEnabled.get()){
            return false;
        }

        if(!maid.isTame()){
            return false;
        }

        if(!maid.isAlive()){
            return false;
        }

        // -1 means no cooldown was ever set. The cooldown is counted from the trigger tick, so it
        // includes the walk and mercy time.
        if(state.cooldownEndTick >= 0L && gameTime < state.cooldownEndTick){
            return false;
        }

        if(maid.isSleeping()){
            return false;
        }

        if(maid.isVisuallySwimming()){
            return false;
        }

        if(maid.isInWater()){
            return false;
        }

        if(maid.isPassenger()){
            return false;
        }

        if(MaidsitHandler.isInMaidsit(maid.getUUID())){
            return false;
        }

        // Skip if maid is hung
        if(HangMaidHandler.isHangActive(maid)){
            return false;
        }

        if(HangTypeHandler.isHangTypeActive(maid)){
            return false;
        }

        // Owner must be a living player within detect range
        LivingEntity owner = maid.getOwner();
        if(!(owner instanceof Player)){
            return false;
        }

        if(!owner.isAlive()){
            return false;
        }

        double detectRange = ModConfig.CONFIG.mercyDetectRange.get();
        // This is a 3D squared distance, so height difference counts here, unlike the walk-phase
        // checks.
        if(maid.distanceToSqr(owner) > detectRange * detectRange){
            return false;
        }

        // Skip if in other interactions
        if(CompanionHandler.isCompanionActive(maid)){
            return false;
        }

        if(SleepWithYouHandler.isSleepWithYouActive(maid)){
            return false;
        }

        if(FleeHandler.isFleeActive(maid)){
            return false;
        }

        if(LonelinessHandler.isAnyInteractionActive(maid)){
            return false;
        }

        if(TailPullInteractionHandler.isInteractionActive(maid)){
            return false;
        }

        if(MoreDanceHandler.isDanceActive(maid)){
            return false;
        }

        if(FoodGuardHandler.isGuardEventActive(maid)){
            return false;
        }

        if(LaowuPoseHandler.isPoseActive(maid)){
            return false;
        }

        if(FlattenHandler.isFlattenActive(maid)){
            return false;
        }

        if(PullearHandler.isPullearActive(maid)){
            return false;
        }

        return true;
    }

    private static void tryTriggerMercy(EntityMaid maid, MercyState state, long gameTime) {
        // Throttled hooked-maid scan
        if(gameTime >= state.nextScanTick){
            state.nextScanTick = gameTime + HOOKED_MAID_SCAN_INTERVAL_TICKS;
            state.foundHookedMaid = findHookedMaidNearby(maid);
        }

        // The cached scan result is checked before the longer condition list. Without a hung maid
        // nearby, nothing else is evaluated.
        if(!state.foundHookedMaid){
            return;
        }

        if(!canTrigger(maid, state, gameTime)){
            return;
        }

        LivingEntity owner = maid.getOwner();
        if(owner instanceof Player player){
            triggerMercy(maid, state, player, gameTime);
        }
    }

    // start mercy

    private static void triggerMercy(EntityMaid maid, MercyState state, Player owner, long gameTime) {
        UUID maidId = maid.getUUID();

        // Cancel all active interactions via their proper cancel methods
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

        // If maid is in maidsit herself, get her out
        if(MaidsitHandler.isInMaidsit(maidId)){
            MaidsitHandler.leaveMaidsit(maid);
        }

        if(maid.isMaidInSittingPose()){
            maid.setInSittingPose(false);
        }

        if(maid.isSleeping()){
            maid.stopSleeping();
        }

        // Handle work mode: save work task and switch to idle
        saveWorkModeAndSwitchToIdle(maid, state);

        // Heart cost
        MaidStatsHandler.addHeart(maid, -ModConfig.CONFIG.mercyHeartCost.get());

        // Enter walk phase
        state.phase = PHASE_WALK;
        state.walkStartTick = gameTime;
        // Example: a 30-second setting gives a cooldown end 600 ticks after the trigger.
        state.cooldownEndTick = gameTime + ModConfig.CONFIG.mercyCooldownSeconds.get() * 20L;
        // The owner is later resolved by UUID in the maid's own level. If the owner is in another
        // level, the lookup fails and mercy ends.
        state.ownerUuid = owner.getUUID();

        // Start walking toward owner
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
    }

    // walk phase

    private static void manageWalkPhase(EntityMaid maid, MercyState state, long gameTime) {
        Player owner = getOwner(maid, state);
        if(owner == null || !owner.isAlive()){
            endMercy(maid, state);
            return;
        }

        // Check if maid is now a passenger (e.g. got mounted during walk)
        if(maid.isPassenger()){
            endMercy(maid, state);
            return;
        }

        // Check give-up range
        double giveUpRange = ModConfig.CONFIG.mercyDetectRange.get() * 2.0;
        if(horizontalDistanceSq(maid, owner) > giveUpRange * giveUpRange){
            endMercy(maid, state);
            return;
        }

        // Check walk timeout
        if(gameTime - state.walkStartTick > WALK_TIMEOUT_TICKS){
            endMercy(maid, state);
            return;
        }

        // Continuously navigate toward owner
        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);

        // Check if close enough to start animation
        double arriveRange = ModConfig.CONFIG.mercyArriveRange.get();
        // Only horizontal distance counts, so an owner directly above or below within range still
        // counts as arrived.
        if(horizontalDistanceSq(maid, owner) <= arriveRange * arriveRange){
            enterMercyPhase(maid, state, owner, gameTime);
        }
    }

    // mercy phase

    private static void enterMercyPhase(EntityMaid maid, MercyState state, Player owner, long gameTime) {
        state.phase = PHASE_MERCY;
        state.mercyEndTick = gameTime + ModConfig.CONFIG.mercyDurationSeconds.get() * 20L;

        // Freeze maid at current spot and start mercy animation
        state.arriveX = maid.getX();
        state.arriveY = maid.getY();
        state.arriveZ = maid.getZ();

        maid.getNavigation().stop();
        setMaidAnimation(maid, MERCY_ANIM_ID);

        // Speak a mercy message as red chat bubble
        String rawText = MERCY_MESSAGES[RANDOM.nextInt(MERCY_MESSAGES.length)];
        showRedChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        // Look at owner
        maid.getLookControl().setLookAt(owner);
    }

    private static void manageMercyPhase(EntityMaid maid, MercyState state, long gameTime) {
        Player owner = getOwner(maid, state);
        if(owner == null || !owner.isAlive()){
            endMercy(maid, state);
            return;
        }

        // If maid became a passenger, end immediately
        if(maid.isPassenger()){
            endMercy(maid, state);
            return;
        }

        // Check if mercy duration expired
        if(gameTime >= state.mercyEndTick){
            endMercy(maid, state);
            return;
        }

        // Pin maid in place during mercy phase (prevents pathfinding from moving them)
        pinToArriveSpot(maid, state);

        // Keep looking at owner
        maid.getLookControl().setLookAt(owner);

        // Re-set animation if it was cleared, unless another animation-driving event is active
        if(!FlattenHandler.isFlattenActive(maid) && !LonelinessHandler.isChokeActive(maid)
                && !PullearHandler.isPullearActive(maid)
                && maid.animationId != MERCY_ANIM_ID){
            setMaidAnimation(maid, MERCY_ANIM_ID);
        }
    }

    /** Continuously keeps maid at her arrival position during mercy phase. */
    private static void pinToArriveSpot(EntityMaid maid, MercyState state) {
        // Position and velocity are reset every tick. hasImpulse flags the velocity change to be
        // sent to clients. Zeroing fallDistance stops fall damage building up if the spot is above
        // ground.
        maid.setPos(state.arriveX, state.arriveY, state.arriveZ);
        maid.setDeltaMovement(Vec3.ZERO);
        maid.hasImpulse = true;
        maid.fallDistance = 0.0F;

        // Continuously enforce navigation stop to prevent pathfinding from repositioning the maid
        maid.getNavigation().stop();
    }

    // interrupt event:maid hit

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // Knockback is cancelled during both the walk and mercy phases, because isMercyActive
        // covers both.
        if(!(event.getEntity() instanceof EntityMaid maid)){
            return;
        }

        if(isMercyActive(maid)){
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if(!(event.getEntity() instanceof EntityMaid maid)){
            return;
        }

        if(maid.level().isClientSide()){
            return;
        }

        if(!isMercyActive(maid)){
            return;
        }

        // Only damage caused by an entity ends mercy early
        if(event.getSource().getEntity() == null){
            return;
        }

        MercyState state = STATES.get(maid.getUUID());
        if(state != null){
            endMercy(maid, state);
        }
    }

    // end mercy

    private static void endMercy(EntityMaid maid, MercyState state) {
        // Restore animation
        if(maid.animationId == MERCY_ANIM_ID){
            clearMaidAnimation(maid);
        }

        // Reset phase and restore saved work task
        state.phase = PHASE_IDLE;
        // cooldownEndTick is kept, so an interrupted mercy still waits out the full cooldown.
        state.mercyEndTick = -1L;
        restoreWorkMode(maid, state);

        maid.getNavigation().stop();
    }

    // public check method

    /** Returns true if the given maid is currently in any mercy phase (walking or mercying). */
    public static boolean isMercyActive(EntityMaid maid) {
        if(maid == null || maid.level().isClientSide()){
            return false;
        }
        MercyState state = STATES.get(maid.getUUID());
        return state != null && (state.phase == PHASE_WALK || state.phase == PHASE_MERCY);
    }

    /** Forcefully cancels mercy for a maid. */
    public static void cancelMercy(EntityMaid maid) {
        MercyState state = STATES.get(maid.getUUID());
        if(state != null && state.phase != PHASE_IDLE){
            endMercy(maid, state);
        }
    }

    // helpers

    /** Checks if any other hung maid is within detection range. */
    private static boolean findHookedMaidNearby(EntityMaid maid) {
        double range = ModConfig.CONFIG.mercyDetectRange.get();
        AABB area = maid.getBoundingBox().inflate(range);
        // The inflated box is a cube, so the loop below also drops maids in its corners that are
        // beyond the true spherical range.
        List<EntityMaid> hooked = maid.level().getEntitiesOfClass(EntityMaid.class, area,
            m -> m != maid && m.isAlive()
                && (HangMaidHandler.isHangActive(m) || HangTypeHandler.isHangTypeActive(m)));
        for (EntityMaid h : hooked) {
            if (maid.distanceToSqr(h) <= range * range) {
                return true;
            }
        }
        return false;
    }

    /** Looks up the owner player by the UUID cached when mercy was triggered. */
    private static Player getOwner(EntityMaid maid, MercyState state) {
        if(state.ownerUuid == null){
            return null;
        }
        var entity = ((ServerLevel) maid.level()).getEntity(state.ownerUuid);
        return entity instanceof Player player ? player : null;
    }

    private static double horizontalDistanceSq(EntityMaid maid, Entity owner) {
        double dx = maid.getX() - owner.getX();
        double dz = maid.getZ() - owner.getZ();
        return dx * dx + dz * dz;
    }

    /** Sets maid animation and syncs to all nearby clients via MaidAnimationPackage. */
    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        // Wall-clock milliseconds, not game ticks.
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    /** Clears maid animation and syncs to all nearby clients. */
    private static void clearMaidAnimation(EntityMaid maid) {
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    // work mode management

    /** Saves current work task (if any) and switches to idle. */
    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, MercyState state) {
        // Don't overwrite a task that is already saved
        if(state.savedWorkTask != null){
            return;
        }

        IMaidTask currentTask = maid.getTask();
        // With no task or the idle task, nothing is saved and restoreWorkMode leaves the task
        // unchanged.
        if (currentTask == null || currentTask instanceof TaskIdle) {
            return; // nothing to save
        }

        state.savedWorkTask = currentTask;
        maid.setTask(TaskManager.getIdleTask());
    }

    /** Restores the saved work task, if any. */
    private static void restoreWorkMode(EntityMaid maid, MercyState state) {
        // Restore saved work task
        if (state.savedWorkTask != null) {
            maid.setTask(state.savedWorkTask);
            // Cleared after restoring, so a repeated endMercy or cancelMercy does not set the task
            // again.
            state.savedWorkTask = null;
        }
    }

    // chat

    /** Shows a red text chat bubble above the maid. */
    private static void showRedChatBubble(EntityMaid maid, String text) {
        Component redMsg = Component.literal(text).withColor(RED_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(redMsg));
    }

    /** Broadcasts a chat message to nearby players (within 20 blocks). */
    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    // state

    private static class MercyState {
        /**
         * The defaults describe a maid that has never triggered: idle, no cooldown, and a scan due
         * on the first tick.
         */
        int phase = PHASE_IDLE;
        long cooldownEndTick = -1L;
        long walkStartTick = -1L;
        long mercyEndTick = -1L;
        double arriveX;
        double arriveY;
        double arriveZ;
        long nextScanTick = 0L;
        boolean foundHookedMaid;
        UUID ownerUuid;
        /** Work task saved when entering mercy from work mode; restored after mercy ends. */
        IMaidTask savedWorkTask;
    }
}
