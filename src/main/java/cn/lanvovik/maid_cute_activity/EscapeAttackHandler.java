/*
 * Counts hits a tamed maid takes from her owning player and, once enough land within a
 * configurable window while her heart stat is below a threshold, runs her through a server-side
 * delay, flee and circle sequence. onLivingDamage only records hits into a per-maid
 * EscapeAttackState held in STATES. onMaidTick reads the same state each tick: from idle it tries
 * to trigger, otherwise it dispatches to the current phase handler. Triggering snapshots home
 * mode, schedule positions, dimension and the current task, then forces home mode at the flee
 * target and switches to the idle task. endEvent writes that snapshot back and returns the phase
 * to idle.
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

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * 逃逸攻击处理器。女仆心情低于阈值时，在时间窗口内被主人攻击超过一定次数后，
 * 会道歉并朝远离主人的方向逃跑，到达目标点后在周围绕圈。
 *
 * <p>攻击次数、逃跑距离、绕圈半径等参数可通过配置文件配置。</p>
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class EscapeAttackHandler {

    private EscapeAttackHandler() {}

    // ========== 状态机唯一数据源 ==========
    private static final int PHASE_IDLE = 0;
    /**
     * Values stored in EscapeAttackState.phase; any other value makes onMaidTick end the event.
     */
    private static final int PHASE_DELAY = 1;
    private static final int PHASE_FLEE = 2;
    private static final int PHASE_CIRCLE = 3;

    private static final int DELAY_TICKS = 10;               // 0.5s 延迟
    private static final double REACHED_TARGET_DIST_SQ = 4.0; // 2格距离平方
    /**
     * Slack in the flee deadline: endTick = trigger + 10 + circleTicks + 120, so with a 10 s
     * circle (200 ticks) the flee phase gives up 330 ticks after triggering even if the target was
     * never reached.
     */
    private static final int FLEE_BUFFER_TICKS = 120;        // 安全缓冲
    /**
     * Squared range handed to the chat broadcast, i.e. 20 blocks.
     */
    private static final double CHAT_RANGE_SQ = 400.0;
    private static final int RED_COLOR = 0xFF0000;

    private static final Random RANDOM = new Random();

    // 逃逸时随机道歉消息池
    private static final String[] ESCAPE_MESSAGES = {
            "对不起，对不起，我错了...饶了我吧...",
            "对不起对不起，请别杀我...我...我好害怕...",
            "求...求求您别碰我，我这就走远，不会烦您了...",
            "求...求求你别伤害我，我 ...我这就躲远些...",
            "求求你放过我，我什么都愿意做...",
            "别...别打我...我这就乖乖听话，求求您放过我",
            "求...求求你别...我会保证乖乖听话，绝不惹您生气...别杀我...",
            "我...我会乖乖的，别杀我，求你了，主人，我什么都听你的...",
            "主人，别再打我了，我好害怕..."
    };

    /**
     * One entry per maid UUID, created lazily by both event handlers, removed when the maid dies
     * and periodically by MaidGlobalCleanup.
     */
    private static final Map<UUID, EscapeAttackState> STATES = new HashMap<>();

    /**
     * 内部状态数据类。
     * 记录逃逸攻击的所有状态信息。
     */
    private static class EscapeAttackState {
        // 状态机
        int phase = PHASE_IDLE;
        /**
         * -1 means no cooldown yet; set at trigger time and deliberately left untouched by
         * endEvent, so the cooldown runs from the trigger and not from the end.
         */
        long cooldownEndTick = -1;
        long endTick = -1;
        long delayEndTick = -1;
        double fleeTargetX, fleeTargetY, fleeTargetZ;
        long circleStartTick = -1;
        /**
         * Copied from config at trigger time so a config change mid-event does not alter the
         * running circle.
         */
        int circleTicks;
        double circleCenterX, circleCenterZ;

        // 攻击计数
        int hitCount = 0;
        long lastHitTick = -1;

        // 保存的原始模式快照
        boolean homeModeBefore;
        /**
         * Snapshot fields are written by tryTrigger and read back by endEvent; savedWorkTask stays
         * null when no task was swapped, so restoreWorkMode then does nothing.
         */
        BlockPos savedWorkPos;
        BlockPos savedIdlePos;
        BlockPos savedSleepPos;
        ResourceLocation savedDimension;
        IMaidTask savedWorkTask;
    }

    // ========== 攻击检测 ==========

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // Only server-side maids count; the client never fills STATES.
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.escapeAttackEnabled.get()) return;
        if (!maid.isTame()) return;

        // 检测是否由主人攻击
        if (!(event.getSource().getEntity() instanceof Player attacker)) return;
        LivingEntity owner = maid.getOwner();
        if (!(owner instanceof Player)) return;
        if (!attacker.getUUID().equals(owner.getUUID())) return;

        ServerLevel level = (ServerLevel) maid.level();
        long now = level.getGameTime();

        // Hits are only counted here and the damage is not changed; the decision to flee is made
        // on the next maid tick in canTrigger.
        EscapeAttackState state = STATES.computeIfAbsent(maid.getUUID(), k -> new EscapeAttackState());

        // 检查当前攻击是否在时间窗口内
        int windowTicks = ModConfig.CONFIG.escapeAttackHitWindowSeconds.get() * 20;

        if (now - state.lastHitTick > windowTicks) {
            // 超过时间窗口，重置计数
            state.hitCount = 0;
        }

        state.hitCount++;
        state.lastHitTick = now;
    }

    // ========== MaidTickEvent 调度 ==========

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        // Runs once every 200 ticks; because it sits in the per-maid tick, it can run once for
        // each maid ticking on that game tick.
        if (gameTime % 200 == 0) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }
        // A dead maid's entry is dropped, but a running event is ended first so her home mode,
        // schedule and task are restored.
        if (!maid.isAlive()) {
            EscapeAttackState deadState = STATES.remove(maidId);
            if (deadState != null && deadState.phase != PHASE_IDLE) {
                endEvent(maid, deadState);
            }
            return;
        }

        EscapeAttackState state = STATES.computeIfAbsent(maidId, k -> new EscapeAttackState());

        // Turning the feature off in config ends any running event on the maid's next tick.
        if (!ModConfig.CONFIG.escapeAttackEnabled.get()) {
            if (state.phase != PHASE_IDLE) {
                endEvent(maid, state);
            }
            return;
        }

        if (state.phase == PHASE_IDLE) {
            tryTrigger(maid, state, gameTime);
            return;
        }

        switch (state.phase) {
            case PHASE_DELAY -> manageDelay(maid, state, gameTime);
            case PHASE_FLEE -> manageFlee(maid, state, gameTime);
            case PHASE_CIRCLE -> manageCircle(maid, state, gameTime);
            default -> endEvent(maid, state);
        }
    }

    // ========== 触发判定 ==========

    private static boolean canTrigger(EntityMaid maid, EscapeAttackState state, long gameTime) {
        if (!ModConfig.CONFIG.escapeAttackEnabled.get()) return false;
        if (!maid.isTame()) return false;
        if (!maid.isAlive()) return false;
        // Trigger is blocked until the game time reaches cooldownEndTick.
        if (state.cooldownEndTick >= 0 && gameTime < state.cooldownEndTick) return false;
        if (maid.isSleeping()) return false;
        if (maid.isVisuallySwimming()) return false;
        if (maid.isInWater()) return false;
        if (maid.isPassenger()) return false;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return false;

        // 心情必须低于阈值
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return false;
        // Strictly below the threshold: a heart value equal to the threshold does not trigger.
        if (stats.heart >= ModConfig.CONFIG.escapeAttackHeartThreshold.get()) return false;

        // 攻击次数必须超过阈值
        if (state.hitCount <= ModConfig.CONFIG.escapeAttackHitCount.get()) return false;
        // A count that went stale without a new hit no longer triggers, because onLivingDamage
        // resets it only when a hit arrives.
        if (gameTime - state.lastHitTick > ModConfig.CONFIG.escapeAttackHitWindowSeconds.get() * 20) return false;

        LivingEntity owner = maid.getOwner();
        if (!(owner instanceof Player)) return false;
        if (!owner.isAlive()) return false;
        // Compares level objects, so an owner in another dimension blocks the trigger.
        if (owner.level() != maid.level()) return false;

        // 互动状态冲突检查（不阻拦已存在的逃逸，只阻止新触发）
        if (CompanionHandler.isCompanionActive(maid)) return false;
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) return false;
        if (LonelinessHandler.isAnyInteractionActive(maid)) return false;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return false;
        if (MoreDanceHandler.isDanceActive(maid)) return false;
        if (FoodGuardHandler.isGuardEventActive(maid)) return false;
        if (LaowuPoseHandler.isPoseActive(maid)) return false;
        if (FlattenHandler.isFlattenActive(maid)) return false;
        if (PullearHandler.isPullearActive(maid)) return false;
        if (MercyHandler.isMercyActive(maid)) return false;

        return true;
    }

    private static void tryTrigger(EntityMaid maid, EscapeAttackState state, long gameTime) {
        if (!canTrigger(maid, state, gameTime)) return;

        Player owner = (Player) maid.getOwner();

        // 计算逃跑方向（从主人反向外推）
        double dx = maid.getX() - owner.getX();
        double dz = maid.getZ() - owner.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > 0.001) {
            dx /= dist;
            dz /= dist;
        } else {
            dx = 1.0;
            dz = 0.0;
        }

        double fleeDistance = ModConfig.CONFIG.escapeAttackFleeDistance.get();
        // Target is measured from the owner, not the maid. Owner at (0,0), maid at (3,4): dist 5,
        // direction (0.6,0.8), flee distance 16 gives target (9.6, 12.8).
        double targetX = owner.getX() + dx * fleeDistance;
        double targetZ = owner.getZ() + dz * fleeDistance;
        // Y is the maid's current height; the target is not adjusted to the terrain.
        double targetY = maid.getY();

        // 随机选一条道歉消息
        String rawText = ESCAPE_MESSAGES[RANDOM.nextInt(ESCAPE_MESSAGES.length)];
        showRedChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        // 保存家模式快照并强制设置
        state.homeModeBefore = maid.isHomeModeEnable();
        SchedulePos schedulePos = maid.getSchedulePos();
        state.savedWorkPos = schedulePos.getWorkPos();
        state.savedIdlePos = schedulePos.getIdlePos();
        state.savedSleepPos = schedulePos.getSleepPos();
        state.savedDimension = schedulePos.getDimension();

        maid.setHomeModeEnable(true);
        maid.getSchedulePos().setHomeModeEnable(maid, BlockPos.containing(targetX, targetY, targetZ));

        // 保存工作模式并切换为 Idle
        saveWorkModeAndSwitchToIdle(maid, state);

        // 0.5s 延迟后才开始逃跑
        state.phase = PHASE_DELAY;
        state.delayEndTick = gameTime + DELAY_TICKS;
        state.fleeTargetX = targetX;
        state.fleeTargetY = targetY;
        state.fleeTargetZ = targetZ;
        int circleTicks = ModConfig.CONFIG.escapeAttackCircleSeconds.get() * 20;
        state.circleTicks = circleTicks;
        state.endTick = gameTime + DELAY_TICKS + circleTicks + FLEE_BUFFER_TICKS;
        // Uses a long literal so the seconds-to-ticks product is computed in long.
        state.cooldownEndTick = gameTime + ModConfig.CONFIG.escapeAttackCooldownSeconds.get() * 20L;
        // Clearing the count means the hits that caused this escape cannot trigger it again once
        // the cooldown expires.
        state.hitCount = 0;
        state.lastHitTick = -1;

        maid.getNavigation().stop();
    }

    // ========== 状态机管理 ==========

    private static void manageDelay(EntityMaid maid, EscapeAttackState state, long gameTime) {
        if (!maid.isAlive() || maid.isInWater() || maid.isSleeping()) {
            endEvent(maid, state);
            return;
        }

        // Sitting pose is cleared every tick of every phase so the maid can keep moving.
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        // After 10 ticks the flee starts at speed 0.6; before that, navigation is stopped each
        // tick to keep her in place.
        if (gameTime >= state.delayEndTick) {
            // 延迟结束，开始逃跑
            state.phase = PHASE_FLEE;
            maid.getNavigation().stop();
            maid.getNavigation().moveTo(state.fleeTargetX, state.fleeTargetY, state.fleeTargetZ, 0.6);
        } else {
            // 等待延迟期间保持站立冻结
            maid.getNavigation().stop();
        }
    }

    private static void manageFlee(EntityMaid maid, EscapeAttackState state, long gameTime) {
        if (!maid.isAlive() || maid.isInWater() || maid.isSleeping()) {
            endEvent(maid, state);
            return;
        }

        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        // Overall deadline set at trigger time; the circle phase has its own limit instead.
        if (gameTime >= state.endTick) {
            endEvent(maid, state);
            return;
        }

        double distSq = maid.distanceToSqr(state.fleeTargetX, state.fleeTargetY, state.fleeTargetZ);
        // Reached within 2 blocks, measured in 3D, so a large height difference can keep her from
        // arriving. The circle centre is her actual position, not the target.
        if (distSq <= REACHED_TARGET_DIST_SQ) {
            // 到达目标，切换到绕圈
            state.phase = PHASE_CIRCLE;
            state.circleStartTick = gameTime;
            state.circleCenterX = maid.getX();
            state.circleCenterZ = maid.getZ();
            maid.getNavigation().stop();
            return;
        }

        // The path is reissued every tick while fleeing.
        maid.getNavigation().moveTo(state.fleeTargetX, state.fleeTargetY, state.fleeTargetZ, 0.6);
    }

    private static void manageCircle(EntityMaid maid, EscapeAttackState state, long gameTime) {
        if (!maid.isAlive() || maid.isInWater() || maid.isSleeping()) {
            endEvent(maid, state);
            return;
        }

        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        // Circle duration counts from arrival, not from the trigger.
        if (gameTime >= state.circleStartTick + state.circleTicks) {
            endEvent(maid, state);
            return;
        }

        long elapsedCircle = gameTime - state.circleStartTick;
        // Ten points around the centre, one per tick, 36° apart, so a full lap takes 10 ticks;
        // elapsed 13 gives point 3, at 108°.
        double angle = (elapsedCircle % 10) * (Math.PI * 2.0 / 10);
        double radius = ModConfig.CONFIG.escapeAttackCircleRadius.get();
        double circleX = state.circleCenterX + Math.cos(angle) * radius;
        double circleZ = state.circleCenterZ + Math.sin(angle) * radius;

        maid.getNavigation().moveTo(circleX, maid.getY(), circleZ, 0.6);
    }

    /**
     * Restores the snapshot and sets the phase back to idle; cooldownEndTick and hit counters are
     * left as they are.
     */
    private static void endEvent(EntityMaid maid, EscapeAttackState state) {
        // 恢复家模式
        maid.setHomeModeEnable(state.homeModeBefore);
        SchedulePos schedulePos = maid.getSchedulePos();
        schedulePos.setWorkPos(state.savedWorkPos);
        schedulePos.setIdlePos(state.savedIdlePos);
        schedulePos.setSleepPos(state.savedSleepPos);
        // Positions are written back even when null, but the dimension only when a value was
        // saved.
        if (state.savedDimension != null) {
            schedulePos.setDimension(state.savedDimension);
        }

        state.phase = PHASE_IDLE;
        state.endTick = -1L;
        state.circleStartTick = -1L;

        restoreWorkMode(maid, state);
        maid.getNavigation().stop();
    }

    // ========== 公开查询接口 ==========

    /**
     * 检查指定女仆是否正在逃逸攻击中。
     * 供其他 Handler 在触发前检查互斥。
     */
    public static boolean isEscapeAttackActive(EntityMaid maid) {
        // Always false on the client, where STATES is never filled.
        if (maid == null || maid.level().isClientSide()) return false;
        EscapeAttackState state = STATES.get(maid.getUUID());
        return state != null && state.phase != PHASE_IDLE;
    }

    /**
     * 外部取消指定女仆的逃逸攻击。
     * 用于在进入其他事件时归零逃逸攻击的进行状态。
     */
    public static void cancelEscapeAttack(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return;
        EscapeAttackState state = STATES.get(maid.getUUID());
        if (state != null && state.phase != PHASE_IDLE) {
            endEvent(maid, state);
        }
    }

    // ========== 工作模式切换/恢复 ==========

    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, EscapeAttackState state) {
        // Prevents a second save from overwriting the stored task with idle; a null or idle
        // current task saves nothing, so nothing is restored later.
        if (state.savedWorkTask != null) return;
        IMaidTask currentTask = maid.getTask();
        if (currentTask == null || currentTask instanceof TaskIdle) return;

        state.savedWorkTask = currentTask;
        maid.setTask(TaskManager.getIdleTask());
    }

    private static void restoreWorkMode(EntityMaid maid, EscapeAttackState state) {
        if (state.savedWorkTask == null) return;
        maid.setTask(state.savedWorkTask);
        state.savedWorkTask = null;
    }

    // ========== 聊天气泡 ==========

    private static void showRedChatBubble(EntityMaid maid, String text) {
        // Red text shown above the maid in addition to the chat broadcast.
        Component redMsg = Component.literal(text).withColor(RED_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(redMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }
}
