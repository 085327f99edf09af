/*
 * Runs a small per-maid state machine on every server-side maid tick, keyed by UUID in a shared
 * static map. In the idle phase it checks many conditions and, if all pass, sends the maid running
 * to a point away from her player owner. When the flee starts, it saves the maid's home mode,
 * schedule positions and current work task into her state. It then centres home mode on the flee
 * target, switches her to the idle task, and shows a red bubble and chat line. In the flee phase
 * the maid walks to the target and waits there; endFlee then restores everything that was saved
 * and returns her to idle.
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
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 女仆逃跑机制：
 * 1. 好感度低于配置阈值且主人在检测范围内 → 触发逃跑，显示红色气泡并广播消息，
 *    跑到主人背离方向的目标点并停留到逃跑结束
 * 2. 安抚状态（MaidsitHandler）及其他互动期间不会逃跑
 * 3. 触发后进入冷却，冷却期内不再触发
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class FleeHandler {

    // ── 阶段 ──

    private static final int PHASE_IDLE = 0;   // 检查状态，尝试触发
    private static final int PHASE_FLEE = 1;   // 已触发逃跑，跑到目标位置并停留

    // ── 常量 ──

    /** 已达目标距离²（≤ 2 格） */
    private static final double REACHED_TARGET_DIST_SQ = 4.0;
    /** 逃跑的最短持续时间（120 tick = 6 秒） */
    private static final int FLEE_MIN_TICKS = 120;
    /** 聊天广播范围² */
    private static final double CHAT_RANGE_SQ = 400.0;

    /** 逃跑时红色气泡颜色（纯 RGB） */
    private static final int RED_COLOR = 0xFF0000;

    /**
     * One shared generator, used only to pick which flee message is shown.
     */
    private static final Random RANDOM = new Random();

    /** 逃跑时随机显示的消息池（气泡与聊天栏同步显示） */
    private static final String[] FLEE_MESSAGES = new String[]{
            "别...别靠那么近，我有点怕，让我退远点好吗...",
            "求...求求你，饶了我吧...",
            "求...求求您别碰我...我这就走远，不会再烦您了",
            "我先去那边干活了...请...请不要伤害我，我好害怕....",
            "主人...请...请离我远点，我...害怕...",
            "对...对不起，我先去...去那边干活了",
            "主...主人...别...别靠这么近，我有点喘不上气，想躲远点...",
            "求您放过我...我什么都愿意做...",
            "求求你别伤害我...我这就躲远些"
    };

    // ── 状态管理 ──

    /** maidUUID → FleeState */
    private static final Map<UUID, FleeState> STATES = new HashMap<>();

    /** 逃跑状态 */
    private static class FleeState {
        int phase = PHASE_IDLE;
        /**
         * -1 means no cooldown has been set yet; canTrigger only compares against it when it is
         * zero or more.
         */
        long cooldownEndTick = -1;
        /**
         * Set when a flee starts and reset to -1 by endFlee.
         */
        long endTick = -1;
        double fleeTargetX, fleeTargetY, fleeTargetZ;

        // 保存的 HomeMode 和日程 POI
        boolean homeModeBefore;
        /**
         * These positions are captured just before home mode is repointed at the flee target, and
         * endFlee writes them back unchanged.
         */
        BlockPos savedWorkPos;
        BlockPos savedIdlePos;
        BlockPos savedSleepPos;
        ResourceLocation savedDimension;

        // 逃跑期间挂起的工作模式
        IMaidTask savedWorkTask;
    }

    private FleeHandler() {
    }

    // ── 主事件 ──────────────────────────────────────────────────

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // The client returns here, so STATES only ever holds server-side maids.
        if (maid.level().isClientSide()) return;
        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        UUID maidId = maid.getUUID();

        // 每 10 秒清理已删除女仆的状态
        if (gameTime % 200 == 0) {
            // This runs inside each maid's tick, so every maid ticking on a game tick divisible by
            // 200 starts a sweep; several sweeps can happen in the same tick.
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        // 女仆已死亡 → 清理状态并跳过
        if (!maid.isAlive()) {
            // The entry is dropped for a dead maid, and her cooldown goes with it. A flee still in
            // progress is unwound first, so home mode and the task are put back.
            FleeState deadState = STATES.remove(maidId);
            if (deadState != null && deadState.phase != PHASE_IDLE) {
                endFlee(maid, deadState);
            }
            return;
        }

        // A new state starts idle with no cooldown, so a maid seen for the first time can flee at
        // once.
        FleeState state = STATES.computeIfAbsent(maidId, k -> new FleeState());

        // 组件开关关闭 → 中断当前逃跑并安全退出
        if (!ModConfig.CONFIG.fleeEnabled.get()) {
            // Turning the feature off mid-flee restores the maid instead of leaving her in the
            // temporary home mode.
            if (state.phase != PHASE_IDLE) {
                endFlee(maid, state);
            }
            return;
        }

        // 阶段调度
        if (state.phase == PHASE_IDLE) {
            tryTriggerFlee(maid, state, gameTime);
        } else {
            manageFleePhase(maid, state, gameTime);
        }
    }

    // ── 触发检查 ──────────────────────────────────────────────────

    /**
     * 检查女仆能否触发逃跑。所有条件均满足时才通过。
     */
    private static boolean canTrigger(EntityMaid maid, FleeState state, long gameTime) {
        // 组件开关关闭 → 禁止
        if (!ModConfig.CONFIG.fleeEnabled.get()) return false;

        // 必须已被驯服且存活
        if (!maid.isTame()) return false;
        if (!maid.isAlive()) return false;

        // 冷却期内不触发
        if (state.cooldownEndTick >= 0 && gameTime < state.cooldownEndTick) return false;

        // 睡眠 / 水中 → 跳过
        if (maid.isSleeping()) return false;
        // Both swimming and simply standing in water block a flee. The flee phase also ends if she
        // enters water.
        if (maid.isVisuallySwimming() || maid.isInWater()) return false;

        // 骑乘中 → 跳过
        if (maid.isPassenger()) return false;

        // 安抚状态中 → 跳过（不逃跑）
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return false;

        // 好感度达到阈值 → 不触发
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // A maid with no stats cannot flee.
        if (stats == null) return false;
        // Heart equal to the threshold does not trigger a flee. With a threshold of 30, heart 30
        // stays put and heart 29 can flee.
        if (stats.heart >= ModConfig.CONFIG.fleeHeartThreshold.get()) return false;

        // 主人存在且存活
        LivingEntity owner = maid.getOwner();
        if (!(owner instanceof Player)) return false;
        if (!owner.isAlive()) return false;

        // 距离检测范围内
        double detectRange = ModConfig.CONFIG.fleeDetectRange.get();
        // Squared distances are compared, so a range of 8 is tested as 64.
        if (maid.distanceToSqr(owner) > detectRange * detectRange) return false;

        // 陪伴互动期间不逃跑
        if (CompanionHandler.isCompanionActive(maid)) return false;

        // 相拥共眠中不逃跑
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) return false;

        // 寂寞相关互动激活中 → 跳过
        if (LonelinessHandler.isAnyInteractionActive(maid)) return false;

        // 捏尾互动中 → 跳过
        if (TailPullInteractionHandler.isInteractionActive(maid)) return false;

        // MoreDance 跳舞中 → 跳过
        if (MoreDanceHandler.isDanceActive(maid)) return false;

        // 护食逻辑激活中 → 跳过
        if (FoodGuardHandler.isGuardEventActive(maid)) return false;

        // 扁平化激活中 → 跳过
        if (FlattenHandler.isFlattenActive(maid)) return false;

        // 耳朵拉扯激活中 → 跳过
        if (PullearHandler.isPullearActive(maid)) return false;

        // 惩罚求饶激活中 → 跳过
        if (MercyHandler.isMercyActive(maid)) return false;

        // Reached only when every earlier check has passed, including the checks that the other
        // interactions are not active.
        return true;
    }

    // ── 逃跑触发 ──────────────────────────────────────────────────

    /**
     * 尝试触发逃跑：计算目标位置，显示气泡，设置临时看家模式并 moveTo。
     */
    private static void tryTriggerFlee(EntityMaid maid, FleeState state, long gameTime) {
        if (!canTrigger(maid, state, gameTime)) return;

        // 通过基本检查 → 触发逃跑
        LivingEntity owner = maid.getOwner();
        // canTrigger has already confirmed the owner is a Player; this check only narrows the type
        // for the cast.
        if (!(owner instanceof Player)) return;
        Player player = (Player) owner;

        // 取消 LaowuPose
        LaowuPoseHandler.cancelPose(maid);

        // ── 计算逃跑距离：好感度每低于阈值 10 点，额外增加一段距离 ──
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // canTrigger already refused null stats, so the fallback of 0 is not reached from this
        // path.
        int effectiveHeart = stats != null ? stats.heart : 0;
        int threshold = ModConfig.CONFIG.fleeHeartThreshold.get();
        int excess = Math.max(0, threshold - effectiveHeart);
        // Integer division drops the remainder. With threshold 30 and heart 5, excess is 25 and
        // steps is 2, so the distance is the base plus 2 times the per-10 bonus.
        int steps = excess / 10;
        double fleeDistance = ModConfig.CONFIG.fleeDistance.get()
                + steps * ModConfig.CONFIG.fleeDistancePer10Heart.get();

        // ── 计算逃跑目标：沿主人→女仆的水平方向，距主人 fleeDistance 处 ──
        double dx = maid.getX() - player.getX();
        double dz = maid.getZ() - player.getZ();
        // Only the horizontal X/Z offset is used. The target is placed fleeDistance from the
        // player, not from the maid, along the player-to-maid direction.
        double dist = Math.sqrt(dx * dx + dz * dz);
        // If the maid is within 0.001 blocks of the owner horizontally, the direction cannot be
        // normalised, so the code falls back to the +X axis.
        if (dist > 0.001) {
            dx /= dist;
            dz /= dist;
        } else {
            dx = 1;
            dz = 0;
        }
        double targetX = player.getX() + dx * fleeDistance;
        double targetZ = player.getZ() + dz * fleeDistance;
        double targetY = maid.getY(); // Y 保持女仆当前高度

        // ── 刹车，并在移动前确认女仆仍然存活 ──
        maid.setDeltaMovement(Vec3.ZERO);
        // The maid is checked again right after braking, so no bubble, state change or movement
        // happens for a maid that has died.
        if (!maid.isAlive()) {
            return;
        }

        // 随机选一条逃跑消息——气泡和聊天栏使用同一条
        String rawText = FLEE_MESSAGES[RANDOM.nextInt(FLEE_MESSAGES.length)];

        // ── 红色气泡 ──
        showRedChatBubble(maid, rawText);

        // ── 聊天栏消息 ──
        broadcastMessage(maid, Component.literal(rawText)
        );

        // 保存当前 HomeMode 与日程 POI，逃跑结束后恢复
        state.homeModeBefore = maid.isHomeModeEnable();
        SchedulePos sp = maid.getSchedulePos();
        state.savedWorkPos = sp.getWorkPos();
        state.savedIdlePos = sp.getIdlePos();
        state.savedSleepPos = sp.getSleepPos();
        state.savedDimension = sp.getDimension();

        // ── 临时看家模式：以逃跑目标为看家中心 ──
        maid.setHomeModeEnable(true);
        // BlockPos.containing floors each coordinate to the block that holds the target point.
        maid.getSchedulePos().setHomeModeEnable(maid, BlockPos.containing(targetX, targetY, targetZ));
        // This runs after home mode is saved. It keeps any task already held from a previous save.
        saveWorkModeAndSwitchToIdle(maid, state);

        // 惊吓特效
        int scareTicks = ModConfig.CONFIG.fleeScareDurationSeconds.get() * 20;
        // If the scare time is zero, no packet is sent, but the flee still lasts FLEE_MIN_TICKS.
        if (scareTicks > 0) {
            NetworkHandler.sendToNearby(maid, new ScarePacket(maid.getUUID(), scareTicks));
        }

        // ── 设置状态 ──
        state.phase = PHASE_FLEE;
        // The cooldown is counted from the trigger, not from the end. A 60-second setting gives
        // 1200 ticks from now, and part of that may already be used up by the flee itself.
        state.cooldownEndTick = gameTime + ModConfig.CONFIG.fleeCooldownSeconds.get() * 20L;
        // The flee lasts at least 120 ticks. A 10-second scare gives 200 ticks, while a 3-second
        // scare (60 ticks) is raised to 120.
        state.endTick = gameTime + Math.max(scareTicks, FLEE_MIN_TICKS);
        state.fleeTargetX = targetX;
        state.fleeTargetY = targetY;
        state.fleeTargetZ = targetZ;

        // 开始移动到目标
        maid.getNavigation().stop();
        // Navigation is stopped first so the old path is dropped before the new one starts; the
        // speed modifier 0.6 is the same one used while fleeing.
        maid.getNavigation().moveTo(targetX, targetY, targetZ, 0.6);
    }

    // ── 逃跑阶段管理 ──────────────────────────────────────────────────

    /**
     * 逃跑期间：每 tick 检查是否到达目标或应结束逃跑，
     * 到达目标后原地停留到逃跑结束。
     */
    private static void manageFleePhase(EntityMaid maid, FleeState state, long gameTime) {
        // 死亡/入水/进床 → 立即结束逃跑
        if (!maid.isAlive() || maid.isInWater() || maid.isSleeping()) {
            // Sleeping is tested here too, so a maid put to bed mid-flee gets her saved home mode
            // and task back straight away.
            endFlee(maid, state);
            return;
        }

        // 逃跑期间出现坐姿 → 强制起立
        if (maid.isMaidInSittingPose()) {
            // This runs every tick of the flee, so any sit pose is undone on the next tick.
            maid.setInSittingPose(false);
        }

        // 逃跑持续时间已到 → 结束
        if (gameTime >= state.endTick) {
            // The time limit is checked before reaching the target, so a maid that never arrives
            // still stops fleeing.
            endFlee(maid, state);
            return;
        }

        // 已到达目标点附近 → 站立不动停留
        double distSqToTarget = maid.distanceToSqr(state.fleeTargetX, state.fleeTargetY, state.fleeTargetZ);
        // This uses a 3D distance to the target, whose Y is the maid's height when the flee
        // started. Within 2 blocks she stops and waits; otherwise the move order is sent again
        // each tick.
        if (distSqToTarget <= REACHED_TARGET_DIST_SQ) {
            maid.getNavigation().stop();
            return;
        }

        // 继续向目标移动
        maid.getNavigation().moveTo(state.fleeTargetX, state.fleeTargetY, state.fleeTargetZ, 0.6);
    }

    /**
     * 结束逃跑：恢复 HomeMode / 日程 POI 到逃跑前的原状，停止移动。
     */
    private static void endFlee(EntityMaid maid, FleeState state) {
        // 恢复 HomeMode 到逃跑前状态
        maid.setHomeModeEnable(state.homeModeBefore);
        // 恢复日程 POI
        SchedulePos sp = maid.getSchedulePos();
        // The saved values are written back even when they are null.
        sp.setWorkPos(state.savedWorkPos);
        sp.setIdlePos(state.savedIdlePos);
        sp.setSleepPos(state.savedSleepPos);
        // The dimension is only restored when one was saved.
        if (state.savedDimension != null) {
            sp.setDimension(state.savedDimension);
        }
        // cooldownEndTick is left untouched, so the cooldown outlasts the flee.
        state.phase = PHASE_IDLE;
        state.endTick = -1;

        // 恢复逃跑前的工作模式
        restoreWorkMode(maid, state);

        // Stopping navigation cancels the last move order toward the flee target.
        maid.getNavigation().stop();
    }

    // ── 公共状态查询 ──────────────────────────────────────────────

    /** 是否正在逃跑（仅服务端） */
    public static boolean isFleeActive(EntityMaid maid) {
        // Always false on the client, because STATES is only filled on the server.
        if (maid == null || maid.level().isClientSide()) return false;
        FleeState state = STATES.get(maid.getUUID());
        return state != null && state.phase == PHASE_FLEE;
    }

    /** 取消逃跑（仅服务端） */
    public static void cancelFlee(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return;
        FleeState state = STATES.get(maid.getUUID());
        if (state == null) return;
        // Only a flee in progress is unwound; an idle state keeps its cooldown.
        if (state.phase == PHASE_FLEE) {
            endFlee(maid, state);
        }
    }

    /** 逃跑期间挂起当前工作模式，切换为空闲任务。 */
    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, FleeState state) {
        // If a task is already saved, it is not replaced, so the maid's real task is not swapped
        // for the idle task.
        if (state.savedWorkTask != null) {
            return;
        }
        IMaidTask currentTask = maid.getTask();
        // A null or idle task is not saved, so restoreWorkMode leaves the task as it is.
        if (currentTask == null || currentTask instanceof TaskIdle) {
            return;
        }
        state.savedWorkTask = currentTask;
        maid.setTask(TaskManager.getIdleTask());
    }

    /** 恢复逃跑前的工作模式。 */
    private static void restoreWorkMode(EntityMaid maid, FleeState state) {
        if (state.savedWorkTask != null) {
            // The saved task is cleared after it is restored, so a later flee can save a new one.
            maid.setTask(state.savedWorkTask);
            state.savedWorkTask = null;
        }
    }

    // ── 气泡显示 ──

    /** 显示红色文字气泡 */
    private static void showRedChatBubble(EntityMaid maid, String text) {
        // withColor takes a plain RGB value with no alpha.
        Component redMsg = Component.literal(text).withColor(RED_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(redMsg));
    }


    /** 广播聊天栏消息 */
    private static void broadcastMessage(EntityMaid maid, Component msg) {
        // CHAT_RANGE_SQ is a squared range: 400 corresponds to 20 blocks.
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }
}
