/*
 * Runs a server-side state machine in which a tamed, idle maid with enough heart walks to her
 * owner, asks to be groomed, and then acts on the owner's answer. Each maid tick moves her through
 * walk-to-owner and request, then go-to-bed, refusal animation or flee. All of this is keyed by
 * maid UUID in the static STATES map, and COOLDOWN_END limits how often a request may start.
 * Right-clicking the maid during the request phase opens a choice screen for the owner, and
 * onChoice applies the answer. Every exit path goes through finishState. A marker on the maid's
 * persistent data, with the saved task and home mode, lets a later tick restore her if the
 * in-memory state is gone.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.SchedulePos;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityMaidBed;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

//梳毛请求系统：管理女仆请求梳毛、主人的选择、拒绝动画、生气逃跑以及残留状态恢复
@EventBusSubscriber(modid = "maid_cute_activity")
public final class BrushRequestHandler {
    // 请求梳毛客户端动画编号
    public static final int BEGFORBRUSH1_ANIM_ID = 212;
    // holdcomb2客户端动画编号 用于持有绑定梳子请求
    public static final int BEGFORBRUSH2_ANIM_ID = 213;
    // brushfail客户端动画编号 用于主人拒绝梳毛请求
    public static final int BRUSHFAIL_ANIM_ID = 214;

    // 阶段1 走到主人身边
    private static final int PHASE_WALK_TO_OWNER = 1;
    // 阶段2 面朝主人并等待选项
    private static final int PHASE_REQUEST = 2;
    // 阶段3 走向附近的女仆床并准备进入梳毛状态
    private static final int PHASE_GOTO_BED = 3;
    // 阶段4 播放拒绝动画停止行动
    private static final int PHASE_FAIL_ANIM = 4;
    // 阶段5 远离主人
    private static final int PHASE_FLEE = 5;

    /**
     * Navigation speed modifier for all walking in this file: to the owner, to the cell beside the
     * bed and to the flee point.
     */
    private static final double WALK_SPEED = 0.6D;
    /**
     * Squared horizontal distance, so the maid counts as beside her owner within 2 blocks; callers
     * measure it at the maid's own height, which ignores vertical difference.
     */
    private static final double OWNER_KEEP_DIST_SQ = 4.0D;
    /**
     * Radius in blocks for the bed scan; findNearestMaidBed turns it into a cube from -24 to 24 on
     * each axis, trimmed to a sphere.
     */
    private static final double BED_SEARCH_RANGE = 24.0D;
    /**
     * Ticks between repeated request lines: 240 ticks is 12 seconds at 20 ticks per second.
     */
    private static final long SPEECH_COOLDOWN_TICKS = 240L;
    /**
     * Trigger rolls happen only on ticks whose game time is a multiple of 100, that is every 5
     * seconds.
     */
    private static final int CHECK_INTERVAL_TICKS = 100;
    /**
     * Length of the refusal animation phase: 160 ticks, 8 seconds.
     */
    private static final long FAIL_ANIM_TICKS = 160L;
    /**
     * Shared limit of 1200 ticks (60 seconds). Walking to the owner aborts when it runs out;
     * walking to the bed grooms in place instead.
     */
    private static final long WALK_TIMEOUT_TICKS = 1200L;
    /**
     * After 400 ticks (20 seconds) of fleeing, the flee ends wherever the maid is.
     */
    private static final long FLEE_TIMEOUT_TICKS = 400L;

    // 持久化标记 请求状态丢失后据此恢复原任务与安置模式
    private static final String MARKER_KEY = "maid_cute_activity:brush_requesting";
    /**
     * Holds the saved task UID as a string; the key is absent when no task was saved.
     */
    private static final String SAVED_TASK_KEY = "maid_cute_activity:brush_request_task";
    /**
     * Holds the home-mode flag to restore; startFlee and interrupt overwrite it with true so a
     * maid that fled stays where she stopped.
     */
    private static final String SAVED_HOME_KEY = "maid_cute_activity:brush_request_home";
    /**
     * Squared range handed to the chat broadcast; 400 is 20 blocks squared.
     */
    private static final double CHAT_RANGE_SQ = 400.0D;
    /**
     * One shared generator for trigger rolls, line picks and the fallback flee direction.
     */
    private static final Random RANDOM = new Random();

    /**
     * Request lines. One is picked at random when the request phase begins and again every
     * SPEECH_COOLDOWN_TICKS while the maid waits.
     */
    private static final String[] REQUEST_LINES = {
        "\u4E3B\u4EBA\u5927\u4EBA\uFF0C\u5230\u68B3\u6BDB\u65F6\u95F4\u5566\uFF5E",
        "\u72D7\u4FEE\u91D1\uFF0C\u8BF7\u7ED9\u6211\u68B3\u6BDB\uFF5E",
        "\u4E3B\u4EBA\u5927\u4EBA\uFF0C\u53EF\u4EE5\u7ED9\u6211\u68B3\u6BDB\u5417\uFF1F",
        "\u4E3B\u4EBA\u5927\u4EBA\uFF0C\u80FD\u7ED9\u4EBA\u5BB6\u68B3\u4E00\u4E0B\u6BDB\u5417\uFF1F"
    };
    /**
     * Spoken once when the owner picks option 0 and the maid heads for a bed or grooms in place.
     */
    private static final String[] AGREE_LINES = {
        "\u597D\u8036\uFF0C\u8C22\u8C22\u4E3B\u4EBA",
        "\u90A3\u5C31\u62DC\u6258\u4E3B\u4EBA\u5927\u4EBA\u5566\uFF5E"
    };
    /**
     * Spoken once for option 1, as the refusal animation starts.
     */
    private static final String[] BUSY_LINES = {
        "\u545C\u545C..\u597D\u5427...\u90A3\u4E3B\u4EBA\u5148\u53BB\u5FD9\u5427...",
        "\u597D\u5427...\u90A3\u7B49\u4E3B\u4EBA\u6709\u7A7A\u4E86\u518D\u7ED9\u4EBA\u5BB6\u68B3\u6BDB\u5427...\u545C\u545C..",
        "\u545C\u545C...\u597D\u5427..."
    };
    /**
     * Spoken once for option 2, as the maid starts to flee.
     */
    private static final String[] ANGRY_LINES = {
        "\u545C\u545C...\u5BF9\u4E0D\u8D77\u5BF9\u4E0D\u8D77...\u6211\u4EE5\u540E\u4E0D\u4F1A\u70E6\u60A8\u4E86...",
        "\u5BF9\u4E0D\u8D77...\u6211\u9519\u4E86..\u4E3B\u4EBA\u4E0D\u8981\u751F\u6C14..\u6211\u6709\u70B9\u6015...",
        "\u5BF9\u4E0D\u8D77...\u6211\u4F1A\u79BB\u5F97\u8FDC\u8FDC\u7684\uFF0C\u4E0D\u4F1A\u518D\u4E0D\u70E6\u60A8\u4E86...",
        "\u5BF9\u4E0D\u8D77\u5BF9\u4E0D\u8D77\uFF0C\u6211\u9519\u4E86...\u522B\u6253\u6211..."
    };

    /**
     * Live requests by maid UUID. The map is kept only in server memory, so if it is lost, the
     * persistent marker is the only trace left.
     */
    private static final Map<UUID, RequestState> STATES = new HashMap<>();
    /**
     * Absolute game time before which no new request may start for that maid. It is set when a
     * request starts, whatever the outcome.
     */
    private static final Map<UUID, Long> COOLDOWN_END = new HashMap<>();

    private BrushRequestHandler() {
    }

    /**
     * Always false on the client, because STATES is filled only from server-side ticks.
     */
    public static boolean isBrushRequestActive(EntityMaid maid) {
        return maid != null && !maid.level().isClientSide() && STATES.containsKey(maid.getUUID());
    }

    /**
     * Dispatches by phase each tick. With no live request, it first restores any leftover
     * persistent marker, then rolls a trigger every CHECK_INTERVAL_TICKS. The owner is null here
     * if offline or in another level, and each phase handler treats that as its own end case.
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        Level level = maid.level();
        if (level.isClientSide()) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel) level;
        long now = serverLevel.getGameTime();
        UUID uuid = maid.getUUID();

        // 定期清理已不存在的女仆记录
        if (now % 200L == 0L) {
            // This runs inside every maid's tick on the same game time, so with several maids the
            // pruning repeats once per maid on that tick.
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(serverLevel.getServer(), STATES.keySet());
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(serverLevel.getServer(), COOLDOWN_END.keySet());
            MaidDoorHelper.cleanupStale(serverLevel);
        }

        RequestState state = STATES.get(uuid);
        if (state == null) {
            // Called on every idle tick; it returns at once unless the persistent marker is set.
            cleanupPersistentResidue(maid);
            // Game time is shared by the whole level, so all maids roll on the same ticks.
            if (now % CHECK_INTERVAL_TICKS == 0L) {
                tryTrigger(maid, serverLevel, now);
            }
            return;
        }

        // A dead maid's entry is dropped without restoring her task or home mode.
        if (!maid.isAlive()) {
            STATES.remove(uuid);
            clearRequestAnimation(maid);
            return;
        }
        // Switching the config off mid-request interrupts it, which restores the saved task and
        // home mode.
        if (!ModConfig.CONFIG.brushRequestEnabled.get()) {
            interrupt(maid, state);
            return;
        }

        // Looked up only in this maid's level, so an owner in another dimension reads as null.
        ServerPlayer owner = serverLevel.getPlayerByUUID(state.ownerUuid) instanceof ServerPlayer sp ? sp : null;
        switch (state.phase) {
            case PHASE_WALK_TO_OWNER -> manageWalkToOwner(maid, state, owner, now);
            case PHASE_REQUEST -> manageRequest(maid, state, owner, now);
            case PHASE_GOTO_BED -> manageGoToBed(maid, state, owner, serverLevel, now);
            case PHASE_FAIL_ANIM -> manageFailAnim(maid, state, now);
            case PHASE_FLEE -> manageFlee(maid, state, owner, now);
            // An unknown phase value ends the request through interrupt.
            default -> interrupt(maid, state);
        }
    }

    /**
     * Cheap checks come first and the random roll comes last, so the probability applies only to
     * maids that qualify. Example: with probability 0.05, a qualifying maid starts on about one
     * check in twenty, roughly every 100 seconds.
     */
    private static void tryTrigger(EntityMaid maid, ServerLevel level, long now) {
        if (!ModConfig.CONFIG.brushRequestEnabled.get()) {
            return;
        }
        double probability = ModConfig.CONFIG.brushRequestProbability.get();
        if (probability <= 0.0D) {
            return;
        }
        if (!maid.isTame() || !maid.isAlive() || maid.isSleeping() || maid.isPassenger() || maid.isLeashed()) {
            return;
        }
        // Only during the idle block of the maid's schedule, not during work or sleep.
        if (maid.getScheduleDetail() != Activity.IDLE) {
            return;
        }
        if (!(maid.getOwner() instanceof ServerPlayer owner)) {
            return;
        }
        // Reference comparison: owner and maid must share the same level object.
        if (owner.level() != maid.level()) {
            return;
        }
        double range = ModConfig.CONFIG.brushRequestRange.get();
        // Squared 3D distance against the configured range squared; a range of 16 allows up to
        // 256.
        if (maid.distanceToSqr(owner) > range * range) {
            return;
        }
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // Heart must be strictly above the low threshold, and a missing stats record blocks the
        // request.
        if (stats == null || stats.heart <= ModConfig.CONFIG.heartLowThreshold.get()) {
            return;
        }
        // 主人与女仆没有梳毛绑定时不触发请求
        if (!BrushHandler.isBoundTo(owner, maid)) {
            return;
        }
        Long cooldown = COOLDOWN_END.get(maid.getUUID());
        // The request may start again once now reaches the stored game time.
        if (cooldown != null && now < cooldown) {
            return;
        }
        if (!canStart(maid)) {
            return;
        }
        // nextDouble lies in [0,1), so probability 1.0 always passes and 0.3 passes 30% of the
        // time.
        if (RANDOM.nextDouble() >= probability) {
            return;
        }
        startRequest(maid, owner, now);
    }

    // 请求梳毛与其他互动状态互斥 避免多个事件同时控制女仆
    private static boolean canStart(EntityMaid maid) {
        if (LonelinessHandler.isChokeActive(maid)) {
            return false;
        }
        if (BrushHandler.isBrushActive(maid)) {
            return false;
        }
        if (HoldHandHandler.isHoldHandActive(maid)) {
            return false;
        }
        if (FlattenHandler.isFlattenActive(maid)) {
            return false;
        }
        if (PullearHandler.isPullearActive(maid)) {
            return false;
        }
        if (WbhurtHandler.isWbhurtActive(maid)) {
            return false;
        }
        if (NightRaidHandler.isNightRaidActive(maid)) {
            return false;
        }
        if (HangMaidHandler.isHangActive(maid)) {
            return false;
        }
        if (HangTypeHandler.isHangTypeActive(maid)) {
            return false;
        }
        if (LeashHandler.isLeashActive(maid)) {
            return false;
        }
        return !MaidsitHandler.isInMaidsit(maid.getUUID());
    }

    private static void startRequest(EntityMaid maid, ServerPlayer owner, long now) {
        // Everything that might still steer the maid is cleared before the state is built: other
        // events, slap, sitting, sleeping, navigation, door memory, and walk and look targets.
        SlapHandler.interruptOtherEvents(maid);
        SlapHandler.cancelSlap(maid);
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }
        if (maid.isSleeping()) {
            maid.stopSleeping();
        }
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID());
        maid.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        maid.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);

        RequestState state = new RequestState();
        state.ownerUuid = owner.getUUID();
        state.phase = PHASE_WALK_TO_OWNER;
        state.phaseStartTick = now;
        state.lastSpeechTick = -1L;

        // 保存原工作任务与安置模式 请求期间切换为空闲任务
        saveWorkModeAndSwitchToIdle(maid, state);
        // The marker is written after the saved task and home mode are known, so residue cleanup
        // can restore exactly those values.
        markPersistent(maid, state);
        STATES.put(maid.getUUID(), state);
        // The cooldown starts now, not when the request ends, and a negative config value counts
        // as zero. Example: 300 seconds at tick 10000 gives 16000.
        COOLDOWN_END.put(maid.getUUID(),
            now + Math.max(0, ModConfig.CONFIG.brushRequestCooldownSeconds.get()) * 20L);

        // Tells the owner's client that the request is active; finishState later sends the
        // matching false.
        NetworkHandler.sendToClientPlayer(new BrushRequestStatePacket(maid.getId(), true), owner);
    }

    /**
     * Aborts if the owner is gone or after WALK_TIMEOUT_TICKS. Otherwise it opens doors in the way
     * and re-paths toward the owner until she is within 2 blocks horizontally, then switches to
     * the request phase.
     */
    private static void manageWalkToOwner(EntityMaid maid, RequestState state, ServerPlayer owner, long now) {
        if (owner == null || !owner.isAlive() || owner.level() != maid.level()) {
            interrupt(maid, state);
            return;
        }
        if (now - state.phaseStartTick > WALK_TIMEOUT_TICKS) {
            interrupt(maid, state);
            return;
        }
        MaidDoorHelper.openBlockingDoorOrGate(maid);
        MaidDoorHelper.closePassedDoors(maid);

        if (maid.distanceToSqr(owner.getX(), maid.getY(), owner.getZ()) <= OWNER_KEEP_DIST_SQ) {
            enterRequestPhase(maid, state, owner, now);
            return;
        }
        faceOwner(maid, owner);
        var path = maid.getNavigation().getPath();
        // Re-paths only when the path is missing or finished, or once every 20 ticks, so a moving
        // owner is followed without rebuilding the path every tick.
        if (path == null || path.isDone() || now % 20L == 0L) {
            maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), WALK_SPEED);
        }
    }

    /**
     * Stops walking and, if the maid carries a comb that counts as hers, puts it in her main hand.
     * Animation 213 plays when a comb was found and 212 otherwise. The id is kept in pendingAnimId
     * so manageRequest can replay it.
     */
    private static void enterRequestPhase(EntityMaid maid, RequestState state, ServerPlayer owner, long now) {
        state.phase = PHASE_REQUEST;
        state.phaseStartTick = now;
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID());

        boolean hasComb = moveBoundCombToMainHand(maid, owner);
        state.pendingAnimId = hasComb ? BEGFORBRUSH2_ANIM_ID : BEGFORBRUSH1_ANIM_ID;
        setMaidAnimation(maid, state.pendingAnimId);
        say(maid, REQUEST_LINES[RANDOM.nextInt(REQUEST_LINES.length)]);
        // Counts as the first line, so the next one comes SPEECH_COOLDOWN_TICKS later.
        state.lastSpeechTick = now;
    }

    /**
     * Has no timeout of its own and waits until onChoice or one of the abort checks ends it, while
     * following the owner and replaying the request animation and lines.
     */
    private static void manageRequest(EntityMaid maid, RequestState state, ServerPlayer owner, long now) {
        if (owner == null || !owner.isAlive() || owner.level() != maid.level()) {
            interrupt(maid, state);
            return;
        }
        double exitRange = ModConfig.CONFIG.hairBrushExitRange.get();
        // Full 3D squared distance, unlike the horizontal keep distance below; an exit range of 10
        // aborts beyond 100.
        if (maid.distanceToSqr(owner) > exitRange * exitRange) {
            interrupt(maid, state);
            return;
        }

        faceOwner(maid, owner);
        MaidDoorHelper.openBlockingDoorOrGate(maid);
        MaidDoorHelper.closePassedDoors(maid);
        // Keeps following the owner while waiting, and stops once within 2 blocks horizontally.
        if (maid.distanceToSqr(owner.getX(), maid.getY(), owner.getZ()) > OWNER_KEEP_DIST_SQ) {
            var path = maid.getNavigation().getPath();
            if (path == null || path.isDone() || now % 20L == 0L) {
                maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), WALK_SPEED);
            }
        } else {
            maid.getNavigation().stop();
        }

        // 请求期间保持请求动画 被其他动画覆盖时重新播放
        int expectedAnim = state.pendingAnimId == 0 ? BEGFORBRUSH1_ANIM_ID : state.pendingAnimId;
        if (maid.animationId != expectedAnim) {
            setMaidAnimation(maid, expectedAnim);
        }
        // Example: a line at tick 1000 means the next one comes at tick 1240 or later.
        if (now - state.lastSpeechTick >= SPEECH_COOLDOWN_TICKS) {
            say(maid, REQUEST_LINES[RANDOM.nextInt(REQUEST_LINES.length)]);
            state.lastSpeechTick = now;
        }
    }

    /**
     * Every way out of this phase ends in enterGrooming: the owner gone, the bed removed, arrival,
     * or timeout. Only arrival teleports the maid onto the bed first.
     */
    private static void manageGoToBed(EntityMaid maid, RequestState state, ServerPlayer owner,
                                      ServerLevel level, long now) {
        if (owner == null || !owner.isAlive() || owner.level() != maid.level()) {
            // 主人不在时直接进入梳毛状态收尾
            enterGrooming(maid, state, owner);
            return;
        }
        MaidDoorHelper.openBlockingDoorOrGate(maid);
        MaidDoorHelper.closePassedDoors(maid);

        BlockPos bed = state.bedPos;
        // Rechecked each tick because the bed may be broken while the maid walks.
        boolean bedStillThere = bed != null && level.getBlockEntity(bed) instanceof TileEntityMaidBed;
        if (!bedStillThere) {
            enterGrooming(maid, state, owner);
            return;
        }

        double bedDistSq = maid.distanceToSqr(bed.getX() + 0.5D, maid.getY(), bed.getZ() + 0.5D);
        // Within 2.5 blocks horizontally (6.25 squared) and on the ground; the approach cell is
        // adjacent to the bed, so this is reached near the end of the walk.
        if (bedDistSq <= 2.5D * 2.5D && maid.onGround()) {
            maid.getNavigation().stop();
            // Places her at the bed's centre on top of its collision shape, at the height worked
            // out in acceptAndFindBed.
            maid.teleportTo(bed.getX() + 0.5D, state.bedStandY, bed.getZ() + 0.5D);
            enterGrooming(maid, state, owner);
            return;
        }
        if (now - state.phaseStartTick > WALK_TIMEOUT_TICKS) {
            enterGrooming(maid, state, owner);
            return;
        }
        if (state.bedWalkTarget != null) {
            BlockPos target = state.bedWalkTarget;
            var path = maid.getNavigation().getPath();
            if (path == null || path.isDone() || now % 20L == 0L) {
                maid.getNavigation().moveTo(target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, WALK_SPEED);
            }
        }
    }

    /**
     * Holds the maid still with the refusal animation showing until animEndTick. It then clears
     * the animation, restores the saved task and home mode, and ends the request with no further
     * step.
     */
    private static void manageFailAnim(EntityMaid maid, RequestState state, long now) {
        maid.getNavigation().stop();
        if (maid.animationId != BRUSHFAIL_ANIM_ID) {
            setMaidAnimation(maid, BRUSHFAIL_ANIM_ID);
        }
        if (now >= state.animEndTick) {
            clearRequestAnimation(maid);
            restoreWorkMode(maid, state);
            finishState(maid, state, null);
        }
    }

    /**
     * Ends the flee when the owner is gone, when the maid is more than 6 blocks from the owner
     * horizontally, or after FLEE_TIMEOUT_TICKS. The target is 8 blocks out, so the 6-block check
     * usually fires first.
     */
    private static void manageFlee(EntityMaid maid, RequestState state, ServerPlayer owner, long now) {
        if (owner == null || !owner.isAlive() || owner.level() != maid.level()) {
            finishFlee(maid, state, owner);
            return;
        }
        if (maid.distanceToSqr(owner.getX(), maid.getY(), owner.getZ()) > 6.0D * 6.0D) {
            finishFlee(maid, state, owner);
            return;
        }
        if (now - state.phaseStartTick > FLEE_TIMEOUT_TICKS) {
            finishFlee(maid, state, owner);
            return;
        }
        MaidDoorHelper.openBlockingDoorOrGate(maid);
        MaidDoorHelper.closePassedDoors(maid);

        Vec3 target = state.fleeTarget;
        if (target != null) {
            var path = maid.getNavigation().getPath();
            if (path == null || path.isDone() || now % 20L == 0L) {
                maid.getNavigation().moveTo(target.x, target.y, target.z, WALK_SPEED);
            }
        }
    }

    // 请求阶段主人右键女仆时 通知客户端打开选择界面
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // The event fires once per hand, so only the main-hand call is handled. Cancelling with
        // SUCCESS stops the normal maid interaction when the owner clicks during the request
        // phase; other players and other phases pass through unchanged.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getTarget() instanceof EntityMaid maid)) {
            return;
        }
        Player player = event.getEntity();
        if (maid.level().isClientSide()) {
            return;
        }
        RequestState state = STATES.get(maid.getUUID());
        if (state == null || state.phase != PHASE_REQUEST) {
            return;
        }
        if (player instanceof ServerPlayer sp && player.getUUID().equals(state.ownerUuid)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            NetworkHandler.sendToClientPlayer(new BrushRequestOpenPacket(maid.getId()), sp);
        }
    }

    // 结算主人在选择界面中的选项 0 同意 1 忙碌拒绝 2 生气拒绝
    public static void onChoice(ServerPlayer player, EntityMaid maid, int choiceIndex) {
        // Phase and owner are rechecked, so a choice that arrives after the request ended, or from
        // another player, does nothing. Any index other than 0, 1 or 2 leaves the request waiting.
        if (maid.level().isClientSide()) {
            return;
        }
        RequestState state = STATES.get(maid.getUUID());
        if (state == null || state.phase != PHASE_REQUEST) {
            return;
        }
        if (!player.getUUID().equals(state.ownerUuid)) {
            return;
        }
        if (!maid.isAlive()) {
            interrupt(maid, state);
            return;
        }
        ServerLevel level = (ServerLevel) maid.level();
        long now = level.getGameTime();
        switch (choiceIndex) {
            case 0 -> {
                // Agreeing adds 2 heart before the bed search.
                MaidStatsHandler.addHeart(maid, 2);
                acceptAndFindBed(maid, state, player, level, now);
            }
            case 1 -> {
                // A busy refusal costs 2 heart and 1 favorability.
                MaidStatsHandler.addHeart(maid, -2);
                reduceFavorability(maid, 1);
                startFailAnim(maid, state, now);
            }
            case 2 -> {
                // An angry refusal costs 5 heart and 2 favorability and sends the maid away from
                // the player.
                MaidStatsHandler.addHeart(maid, -5);
                reduceFavorability(maid, 2);
                startFlee(maid, state, player, now);
            }
            default -> {
            }
        }
    }

    private static void reduceFavorability(EntityMaid maid, int points) {
        // Skips silently when the maid has no favorability manager.
        if (maid.getFavorabilityManager() != null) {
            maid.getFavorabilityManager().reduce(points);
        }
    }

    /**
     * Finds the nearest maid bed within 24 blocks and a reachable cell beside it; if either is
     * missing, she grooms where she stands. Otherwise it records the bed, the approach cell and
     * the standing height, and starts the walk.
     */
    private static void acceptAndFindBed(EntityMaid maid, RequestState state, ServerPlayer owner,
                                         ServerLevel level, long now) {
        clearRequestAnimation(maid);
        say(maid, AGREE_LINES[RANDOM.nextInt(AGREE_LINES.length)]);

        BlockPos bed = findNearestMaidBed(maid, BED_SEARCH_RANGE);
        if (bed == null) {
            // 没有可用床时直接原地梳毛
            enterGrooming(maid, state, owner);
            return;
        }
        BlockPos approach = findBedApproach(level, maid, bed);
        if (approach == null) {
            enterGrooming(maid, state, owner);
            return;
        }
        BlockState bedState = level.getBlockState(bed);
        VoxelShape shape = bedState.getCollisionShape(level, bed);
        // The standing height is the top of the bed's collision shape, or 0.5625 when the shape is
        // empty. Example: a shape topping at 0.5625 on a bed at y=64 gives bedStandY 64.5635, with
        // the 0.001 lift.
        double top = shape.isEmpty() ? 0.5625D : Math.max(0.0D, shape.max(Direction.Axis.Y));

        state.phase = PHASE_GOTO_BED;
        state.phaseStartTick = now;
        state.bedPos = bed;
        state.bedWalkTarget = approach;
        state.bedStandY = bed.getY() + top + 0.001D;
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(approach.getX() + 0.5D, approach.getY(), approach.getZ() + 0.5D, WALK_SPEED);
    }

    /**
     * animEndTick is 160 ticks ahead; chosen at tick 5000, the animation ends on the first tick at
     * or after 5160.
     */
    private static void startFailAnim(EntityMaid maid, RequestState state, long now) {
        state.phase = PHASE_FAIL_ANIM;
        state.phaseStartTick = now;
        state.animEndTick = now + FAIL_ANIM_TICKS;
        maid.getNavigation().stop();
        say(maid, BUSY_LINES[RANDOM.nextInt(BUSY_LINES.length)]);
        setMaidAnimation(maid, BRUSHFAIL_ANIM_ID);
    }

    /**
     * Saves a flee point, moves the maid's work, idle and sleep positions there, and turns home
     * mode on. True is written to both the state and the persistent data, so any later ending or
     * residue cleanup keeps her there.
     */
    private static void startFlee(EntityMaid maid, RequestState state, ServerPlayer owner, long now) {
        state.phase = PHASE_FLEE;
        state.phaseStartTick = now;
        clearRequestAnimation(maid);
        say(maid, ANGRY_LINES[RANDOM.nextInt(ANGRY_LINES.length)]);
        MaidDoorHelper.clear(maid.getUUID());

        // 朝远离主人的方向 在主人 8 格外取逃跑点 重合时随机方向
        double dx = maid.getX() - owner.getX();
        double dz = maid.getZ() - owner.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // Maid and owner stand almost on the same spot, so the direction falls back to a random
        // unit vector.
        if (len < 1.0E-3D) {
            double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
            dx = Math.cos(angle);
            dz = Math.sin(angle);
        } else {
            dx /= len;
            dz /= len;
        }
        // Example: owner at (0,0) and maid at (3,4) give length 5, unit (0.6,0.8) and flee point
        // (4.8, y, 6.4). That is 8 blocks from the owner, at the maid's height.
        state.fleeTarget = new Vec3(owner.getX() + dx * 8.0D, maid.getY(), owner.getZ() + dz * 8.0D);

        // 把安置位设在逃跑点 停下后原地待着不再回到主人身边
        setHomeTo(maid, BlockPos.containing(state.fleeTarget.x, state.fleeTarget.y, state.fleeTarget.z));
        maid.setHomeModeEnable(true);
        state.savedHomeMode = true;
        maid.getPersistentData().putBoolean(SAVED_HOME_KEY, true);
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(state.fleeTarget.x, state.fleeTarget.y, state.fleeTarget.z, WALK_SPEED);
    }

    // 把女仆的工作 空闲 睡眠位置都设为指定位置
    private static void setHomeTo(EntityMaid maid, BlockPos pos) {
        // All three schedule positions take the same block, along with the maid's current
        // dimension.
        SchedulePos schedulePos = maid.getSchedulePos();
        schedulePos.setWorkPos(pos);
        schedulePos.setIdlePos(pos);
        schedulePos.setSleepPos(pos);
        schedulePos.setDimension(maid.level().dimension().location());
    }

    /**
     * Re-homes the maid where she actually stopped, not at the planned flee point, then restores
     * the saved task and ends the request. Home mode is set on directly here, not through
     * restoreWorkMode.
     */
    private static void finishFlee(EntityMaid maid, RequestState state, ServerPlayer owner) {
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID());
        // 逃跑结束后女仆继续待在当前位置 以当前坐标作为新的安置位 不再追回主人
        setHomeTo(maid, maid.blockPosition());
        maid.setHomeModeEnable(true);
        state.savedHomeMode = true;
        if (state.savedTask != null) {
            maid.setTask(state.savedTask);
            state.savedTask = null;
        }
        finishState(maid, state, owner);
        // 逃跑结束后按配置向附近玩家发送惊吓效果
        if (owner != null && ModConfig.CONFIG.scareEnabled.get()) {
            // Seconds to ticks: 5 seconds gives 100. The scare is sent only when the owner is
            // known.
            int ticks = ModConfig.CONFIG.scareDurationSeconds.get() * 20;
            NetworkHandler.sendToNearby(maid, new ScarePacket(maid.getUUID(), ticks));
        }
    }

    /**
     * Ends the request first: it restores task and home mode, drops the map entry and tells the
     * owner's client. Only then does grooming start and the main-hand comb get thrown. With a null
     * owner, grooming still starts but no comb is thrown.
     */
    private static void enterGrooming(EntityMaid maid, RequestState state, ServerPlayer owner) {
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }
        restoreWorkMode(maid, state);
        finishState(maid, state, owner);
        BrushHandler.startGroomingNow(maid, owner);
        if (owner != null) {
            throwCombToOwner(maid, owner);
        }
    }

    /**
     * Common abort path: stops movement and door handling, clears any request animation, and
     * restores the saved task and home mode. It passes no owner, so finishState looks the owner up
     * by UUID.
     */
    private static void interrupt(EntityMaid maid, RequestState state) {
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID());
        clearRequestAnimation(maid);
        // 逃跑途中被打断时 以当前位置作为安置位并开启安置模式
        if (state.phase == PHASE_FLEE) {
            setHomeTo(maid, maid.blockPosition());
            state.savedHomeMode = true;
            maid.getPersistentData().putBoolean(SAVED_HOME_KEY, true);
        }
        restoreWorkMode(maid, state);
        finishState(maid, state, null);
    }

    /**
     * The map entry and the persistent marker are both removed here, so the next tick finds
     * neither and nothing is restored twice. The owner is looked up in the maid's level only when
     * not passed in.
     */
    private static void finishState(EntityMaid maid, RequestState state, ServerPlayer owner) {
        STATES.remove(maid.getUUID());
        clearPersistent(maid);
        ServerLevel level = (ServerLevel) maid.level();
        if (owner == null) {
            owner = level.getPlayerByUUID(state.ownerUuid) instanceof ServerPlayer sp ? sp : null;
        }
        if (owner != null) {
            NetworkHandler.sendToClientPlayer(new BrushRequestStatePacket(maid.getId(), false), owner);
        }
    }

    /**
     * Clearing savedTask after use keeps a second call from setting it again. Home mode is always
     * set from the saved flag, which the flee paths have already forced to true.
     */
    private static void restoreWorkMode(EntityMaid maid, RequestState state) {
        if (state.savedTask != null) {
            maid.setTask(state.savedTask);
            state.savedTask = null;
        }
        maid.setHomeModeEnable(state.savedHomeMode);
    }

    // 记录原工作任务与安置模式 关闭安置模式并切换为空闲任务
    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, RequestState state) {
        state.savedHomeMode = maid.isHomeModeEnable();
        maid.setHomeModeEnable(false);
        IMaidTask current = maid.getTask();
        // Nothing is saved when the maid has no task or is already idle, and savedTask then stays
        // null.
        if (current != null && !(current instanceof TaskIdle)) {
            state.savedTask = current;
            maid.setTask(TaskManager.getIdleTask());
        }
    }

    private static void markPersistent(EntityMaid maid, RequestState state) {
        CompoundTag data = maid.getPersistentData();
        data.putBoolean(MARKER_KEY, true);
        data.putBoolean(SAVED_HOME_KEY, state.savedHomeMode);
        // Removing SAVED_TASK_KEY when no task was saved keeps an older UID from being restored
        // later.
        if (state.savedTask != null) {
            data.putString(SAVED_TASK_KEY, state.savedTask.getUid().toString());
        } else {
            data.remove(SAVED_TASK_KEY);
        }
    }

    private static void clearPersistent(EntityMaid maid) {
        CompoundTag data = maid.getPersistentData();
        data.remove(MARKER_KEY);
        data.remove(SAVED_TASK_KEY);
        data.remove(SAVED_HOME_KEY);
    }

    // 请求状态已丢失但仍留有持久化标记时 恢复原任务与安置模式并清除标记
    private static void cleanupPersistentResidue(EntityMaid maid) {
        CompoundTag data = maid.getPersistentData();
        if (!data.getBoolean(MARKER_KEY)) {
            return;
        }
        if (data.contains(SAVED_TASK_KEY, Tag.TAG_STRING)) {
            String uid = data.getString(SAVED_TASK_KEY);
            // A UID with no matching task leaves the current task in place.
            Optional<IMaidTask> task = TaskManager.findTask(ResourceLocation.parse(uid));
            task.ifPresent(maid::setTask);
        }
        // Home mode is changed only when the key is present.
        if (data.contains(SAVED_HOME_KEY)) {
            maid.setHomeModeEnable(data.getBoolean(SAVED_HOME_KEY));
        }
        clearPersistent(maid);
        clearRequestAnimation(maid);
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID());
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid) || maid.level().isClientSide()) {
            return;
        }
        RequestState state = STATES.get(maid.getUUID());
        if (state != null) {
            interrupt(maid, state);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
            || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Iterates over a copy because interrupt removes entries from STATES. Maids not found in
        // the player's level are only dropped from the map; their persistent marker remains, so
        // residue cleanup restores them on a later tick.
        for (Map.Entry<UUID, RequestState> entry : Map.copyOf(STATES).entrySet()) {
            if (!player.getUUID().equals(entry.getValue().ownerUuid)) {
                continue;
            }
            if (level.getEntity(entry.getKey()) instanceof EntityMaid maid) {
                interrupt(maid, entry.getValue());
            } else {
                STATES.remove(entry.getKey());
            }
        }
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Ends the request whenever the maid is removed from a server level, so the saved task and
        // home mode are restored before she goes.
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (event.getEntity() instanceof EntityMaid maid) {
            RequestState state = STATES.get(maid.getUUID());
            if (state != null) {
                interrupt(maid, state);
            }
        }
    }

    /**
     * Sets the look control and also snaps body and head yaw at once. Minecraft yaw 0 faces +Z,
     * hence the -90: an owner straight along +Z gives atan2(1,0) = 90 degrees and yaw 0.
     */
    private static void faceOwner(EntityMaid maid, Player owner) {
        maid.getLookControl().setLookAt(owner);
        double dx = owner.getX() - maid.getX();
        double dz = owner.getZ() - maid.getZ();
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        maid.setYRot(yaw);
        maid.yBodyRot = yaw;
        maid.yHeadRot = yaw;
    }

    private static void setMaidAnimation(EntityMaid maid, int animId) {
        // Stores the id and a wall-clock timestamp on the maid, then sends both to nearby clients.
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static void clearRequestAnimation(EntityMaid maid) {
        int id = maid.animationId;
        // Only ids 212 to 214 are reset, so an animation set by another feature keeps playing.
        if (id >= BEGFORBRUSH1_ANIM_ID && id <= BRUSHFAIL_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    private static void say(EntityMaid maid, String text) {
        // Shows the text as a bubble over the maid and also as chat within CHAT_RANGE_SQ.
        Component message = Component.literal(text);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(message));
        MaidChatMessage.broadcast(maid, message, CHAT_RANGE_SQ);
    }

    // 把属于这名女仆的梳子换到主手 先查主手 再查副手和背包
    private static boolean moveBoundCombToMainHand(EntityMaid maid, ServerPlayer owner) {
        UUID maidId = maid.getUUID();
        ItemStack main = maid.getMainHandItem();
        if (isCombForMaid(main, maidId, owner)) {
            return true;
        }
        ItemStack off = maid.getOffhandItem();
        if (isCombForMaid(off, maidId, owner)) {
            // Swaps hands, putting the comb in the main hand and the old main-hand stack in the
            // off hand, so neither stack is dropped.
            ItemStack comb = off.copy();
            maid.setItemSlot(EquipmentSlot.OFFHAND, main.copy());
            maid.setItemSlot(EquipmentSlot.MAINHAND, comb);
            return true;
        }
        CombinedInvWrapper inv = maid.getAvailableBackpackInv();
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack stack = inv.getStackInSlot(i);
            if (isCombForMaid(stack, maidId, owner)) {
                ItemStack comb = stack.copy();
                // The same swap with a backpack slot: the previous main-hand stack takes the
                // comb's slot.
                inv.setStackInSlot(i, main.copy());
                maid.setItemSlot(EquipmentSlot.MAINHAND, comb);
                return true;
            }
        }
        // False makes enterRequestPhase use animation 212 instead of 213.
        return false;
    }

    // 梳子上有绑定 UUID 时 只认可绑定给这名女仆的梳子
    // 梳子没有绑定 UUID 时 按主人与女仆的绑定关系判断
    private static boolean isCombForMaid(ItemStack stack, UUID maidId, ServerPlayer owner) {
        if (stack.isEmpty() || !stack.is(ModItems.COMB.get())) {
            return false;
        }
        if (BrushHandler.hasCombBinding(stack)) {
            return BrushHandler.isCombBoundTo(stack, maidId);
        }
        return BrushHandler.isBoundTo(owner, maidId);
    }

    private static BlockPos findNearestMaidBed(EntityMaid maid, double range) {
        // Scans every block in the cube around the maid, skipping those outside the sphere or not
        // strictly closer than the best so far, so on a tie the first one found in loop order
        // wins. With range 24 that is 49 × 49 × 49 = 117,649 positions per call.
        BlockPos maidPos = maid.blockPosition();
        int intRange = (int) Math.ceil(range);
        double rangeSq = range * range;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -intRange; dx <= intRange; dx++) {
            for (int dy = -intRange; dy <= intRange; dy++) {
                for (int dz = -intRange; dz <= intRange; dz++) {
                    BlockPos pos = maidPos.offset(dx, dy, dz);
                    double distSq = maidPos.distSqr(pos);
                    if (distSq > rangeSq || distSq >= bestDist) {
                        continue;
                    }
                    BlockEntity be = maid.level().getBlockEntity(pos);
                    if (be instanceof TileEntityMaidBed) {
                        best = pos;
                        bestDist = distSq;
                    }
                }
            }
        }
        return best;
    }

    // 在床四周水平相邻格及其上方一格中 找一个无碰撞 脚下有支撑且可寻路到达的站立位
    private static BlockPos findBedApproach(ServerLevel level, EntityMaid maid, BlockPos bedPos) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = bedPos.relative(d);
            for (BlockPos cand : new BlockPos[] {n, n.above()}) {
                // The candidate cell must have no collision shape.
                if (!level.getBlockState(cand).getCollisionShape(level, cand).isEmpty()) {
                    continue;
                }
                BlockPos below = cand.below();
                // The block below must have a collision shape to stand on.
                if (level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                    continue;
                }
                var p = maid.getNavigation().createPath(cand, 0);
                // Accuracy 0 and the target comparison reject any path that stops short of the
                // candidate cell.
                if (p != null && p.canReach() && cand.equals(p.getTarget())) {
                    return cand;
                }
            }
        }
        return null;
    }

    // 把主手的梳子抛给主人
    private static void throwCombToOwner(EntityMaid maid, ServerPlayer owner) {
        ItemStack comb = maid.getMainHandItem();
        if (comb.isEmpty() || !comb.is(ModItems.COMB.get())) {
            return;
        }
        ItemStack thrown = comb.copy();
        // The comb leaves the maid's hand, the owner is set as thrower, and pickup waits 10 ticks.
        maid.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        Vec3 horizontal = new Vec3(owner.getX() - maid.getX(), 0.0D, owner.getZ() - maid.getZ());
        double dist = horizontal.length();
        // Owner straight above or below: the throw goes along +Z with distance 1.
        if (dist < 1.0E-3D) {
            horizontal = new Vec3(0.0D, 0.0D, 1.0D);
            dist = 1.0D;
        }
        Vec3 dir = horizontal.normalize();
        double spawnX = maid.getX() + dir.x * 0.6D;
        double spawnZ = maid.getZ() + dir.z * 0.6D;
        double spawnY = maid.getEyeY() - 0.1D;
        ItemEntity item = new ItemEntity(maid.level(), spawnX, spawnY, spawnZ, thrown);

        // 按物品实体的重力与空气阻力估算飞行时间 再算出让梳子落到主人附近的水平速度
        double travel = Math.max(0.1D, dist - 0.6D);
        // The model uses gravity of 0.04 per tick and a launch speed of 0.32 upward.
        double gravity = 0.04D;
        double vy = 0.32D;
        double fallHeight = Math.max(0.1D, spawnY - owner.getY());
        // Time to land fallHeight below the start after launching upward at vy, found by solving
        // vy·t − g·t²/2 = −h for t.
        double airTicks = (vy + Math.sqrt(vy * vy + 2.0D * gravity * fallHeight)) / gravity;
        // Horizontal distance covered per unit of starting speed when speed is multiplied by 0.98
        // each tick: the sum 1 + 0.98 + … + 0.98^(t−1).
        double horizontalFactor = (1.0D - Math.pow(0.98D, airTicks)) / 0.02D;
        // Example: 4 blocks away and 1.5 blocks higher gives travel 3.4, airTicks about 19.8,
        // factor about 16.5 and speed about 0.21, inside the 0.12 to 0.7 clamp.
        double speed = Math.max(0.12D, Math.min(0.7D, travel / Math.max(1.0D, horizontalFactor)));
        item.setDeltaMovement(dir.scale(speed).add(0.0D, vy, 0.0D));
        item.setThrower(owner);
        item.setPickUpDelay(10);
        maid.level().addFreshEntity(item);
    }

    /**
     * Per-maid request data. Bed fields are set for phase 3, animEndTick for phase 4 and
     * fleeTarget for phase 5, while savedTask and savedHomeMode hold what to restore.
     */
    private static final class RequestState {
        UUID ownerUuid;
        /**
         * One of the PHASE_ constants, 1 to 5.
         */
        int phase;
        long phaseStartTick;
        long lastSpeechTick = -1L;
        long animEndTick;
        int pendingAnimId;
        BlockPos bedPos;
        BlockPos bedWalkTarget;
        double bedStandY;
        Vec3 fleeTarget;
        /**
         * Null when the maid had no task or was already idle, and cleared once restored.
         */
        IMaidTask savedTask;
        boolean savedHomeMode;
    }
}
