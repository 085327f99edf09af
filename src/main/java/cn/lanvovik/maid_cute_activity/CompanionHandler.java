/*
 * Runs a server-side state machine, one per maid, that has a tamed, idle and well-fed maid walk to
 * her owner now and then, keep them company in a pose, and drop the visit when conditions change.
 * Each maid tick reads or creates a CompanionState in STATES and sends it to the handler for its
 * phase. Damage from a player during WALK or SIT switches to a panic chain (apology, short delay,
 * flee from the owner, circling) instead of a plain exit. The work task is saved at trigger and
 * restored on every exit path. A trigger starts both a per-maid cooldown and the interval shared
 * through CompanionSleepInterval.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskBowAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskCrossBowAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskDanmakuAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskTridentAttack;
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

/**
 * 陪伴互动统一状态机
 * <p>
 * 挂载点：{@link MaidTickEvent}（服务端）
 * <p>
 * 统一管理所有陪伴互动表现（动画、表情、站姿）与移动行为。
 * <p>
 * 状态机（阶段）：
 * <ul>
 *   <li>{@link #PHASE_IDLE}（0）：等待触发</li>
 *   <li>{@link #PHASE_WALK}（1）：向主人移动，抵达后播放表现</li>
 *   <li>{@link #PHASE_SIT}（2）：原地陪伴，播放表现，等待主人操作</li>
 *   <li>{@link #PHASE_PANIC_DELAY}（3）：被打后等待10t</li>
 *   <li>{@link #PHASE_PANIC_FLEE}（4）：向被打方向逃跑</li>
 *   <li>{@link #PHASE_PANIC_CIRCLE}（5）：到达距离后在原地打转</li>
 * </ul>
 * <p>
 * 事件：
 * <ol>
 *   <li>周期性检查是否触发陪伴（IDLE 状态下）</li>
 *   <li>陪伴上限检测：超过 WALK_TIMEOUT_TICKS 未抵达则放弃</li>
 *   <li>距离主人超过2*检测距离则自动离场</li>
 *   <li>被玩家打，播放道歉逃跑</li>
 *   <li>其他打断情况：自动离场，不再逃跑或复杂动画</li>
 * </ol>
 * <p>
 * 被其他事件中断时自动结束陪伴，表现由其他事件接替。
 * <p>
 * 注意：逃跑/环绕/移动阶段不使用自定义目标注册，仅手动控制移动。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class CompanionHandler {

    // ============ 动画 ID ============
    /**
     * 陪你待机
     */
    public static final int RESTWITHYOU_ANIM_ID = 142;
    /**
     * 陪你坐着
     */
    public static final int SITWITHYOU_ANIM_ID = 143;
    /**
     * 摸头动画 ID
     */
    private static final int PET_HEAD_ANIM_ID = 105;
    /**
     * 抱抱动画 ID
     */
    private static final int HUG_ANIM_ID = 106;
    /**
     * 抚摸动画 ID
     */
    private static final int PETREACTION_ANIM_ID = 177;
    /**
     * 抚摸hold动画 ID
     */
    private static final int PETREACTION_HOLD_ANIM_ID = 178;

    // ============ 阶段常量 ============
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_WALK = 1;
    private static final int PHASE_SIT = 2;
    /**
     * Phases 3 to 5 are entered only through endCompanion with playerAttackEnded true.
     * isCompanionActive reports false for them, so a second hit during panic does not restart the
     * chain.
     */
    private static final int PHASE_PANIC_DELAY = 3;
    private static final int PHASE_PANIC_FLEE = 4;
    private static final int PHASE_PANIC_CIRCLE = 5;

    // ============ 动画类型常量（STATION 模式） ============
    private static final int ANIM_BEG = 1;
    /**
     * nextAnimKind cycles BEG, RESTWITHYOU, SITWITHYOU and back to BEG. A lastAnimKind of 0 means
     * no previous visit, which yields BEG.
     */
    private static final int ANIM_RESTWITHYOU = 2;
    private static final int ANIM_SITWITHYOU = 3;

    // ============ 时间/距离常量 ============
    private static final int WALK_TIMEOUT_TICKS = 300; // 走路上限约 15 秒
    private static final int PANIC_DELAY_TICKS = 10; // 被打后等待 0.5 秒
    /**
     * A squared distance (400) handed to MaidChatMessage.broadcast, meaning a 20-block radius.
     */
    private static final double CHAT_RANGE_SQ = 20.0 * 20.0;
    /**
     * A plain RGB value with no alpha byte, applied through Component.withColor.
     */
    private static final int PINK_COLOR = 0xFF69B4;

    // ============ 状态管理 ============
    private static final Random RANDOM = new Random();
    /**
     * Keyed by maid UUID and filled lazily on a maid's first tick. An entry is removed when its
     * maid dies, or by the 200-tick sweep once the maid is found nowhere on the server.
     */
    private static final Map<UUID, CompanionState> STATES = new HashMap<>();

    // ============ 消息池 ============
    private static final String[] ACCOMPANY_MESSAGES = {
            "待在主人的身边真安心～",
            "最喜欢待在主人身边了～（*/∇＼*）",
            "主人可以让我待着你身边么？"
    };

    /**
     * Used only when a player's hit ends the visit. The plain exit paths stay silent.
     */
    private static final String[] APOLOGY_MESSAGES = {
            "对不起，主人，我会好好干活的(´×ω×`)",
            "别...别打我，我这就去干活(>﹏<)"
    };

    private CompanionHandler() {
    }

    /**
     * 服务端每 tick 调用：驱动陪伴互动状态机
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // Everything below runs on the server only, and the ServerLevel cast on the next line
        // relies on this return.
        if (maid.level().isClientSide()) return;
        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        // Runs when the game time is a multiple of 200 ticks (10 s at 20 tps). Because it sits in
        // every maid's tick, it runs once for each maid ticked on that game tick.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
            CompanionSleepInterval.cleanupStale(level);
        }

        // A dead maid has her pose flags cleared and loses both her state and her interval record,
        // so no phase, cooldown or interval carries over.
        if (!maid.isAlive()) {
            if (maid.isMaidInSittingPose()) maid.setInSittingPose(false);
            if (maid.isBegging()) maid.setBegging(false);
            STATES.remove(maidId);
            CompanionSleepInterval.cleanup(maidId);
            return;
        }

        // A maid seen for the first time gets an IDLE state whose cooldownEndTick is -1, meaning
        // no cooldown.
        CompanionState state = STATES.get(maidId);
        if (state == null) {
            state = STATES.computeIfAbsent(maidId, k -> new CompanionState());
        }

        // Switching the feature off ends any non-idle phase through the plain exit. That includes
        // panic phases, which then go straight to IDLE and have their work task restored.
        if (!ModConfig.CONFIG.companionEnabled.get()) {
            if (state.phase != PHASE_IDLE) endCompanion(maid, state, false);
            return;
        }

        // IDLE only attempts a trigger, so the switch below sees phases 1 to 5 only.
        if (state.phase == PHASE_IDLE) {
            tryTriggerCompanion(maid, state, gameTime);
            return;
        }

        switch (state.phase) {
            case PHASE_WALK -> manageWalkPhase(maid, state, gameTime);
            case PHASE_SIT -> manageSitPhase(maid, state, gameTime);
            case PHASE_PANIC_DELAY -> managePanicDelay(maid, state, gameTime);
            case PHASE_PANIC_FLEE -> managePanicFlee(maid, state, gameTime);
            case PHASE_PANIC_CIRCLE -> managePanicCircle(maid, state, gameTime);
        }
    }

    /**
     * 玩家伤害女仆时调用：如果女仆处于陪伴互动中，触发逃跑
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        // Only WALK and SIT react to damage. Idle or panicking maids are ignored here.
        if (!isCompanionActive(maid)) return;

        // 判断攻击者是否为玩家
        Entity attacker = event.getSource().getEntity();
        // getSource().getEntity() is the causing entity, so a projectile fired by a player also
        // counts as the player. The damage itself is left untouched.
        if (!(attacker instanceof Player)) return;

        // 被玩家打了，立即开始逃跑/道歉状态机
        CompanionState state = STATES.get(maid.getUUID());
        if (state == null) return;

        // 被玩家打了：道歉逃跑
        endCompanion(maid, state, true);
    }

    // =========================================================================
    // 触发逻辑（IDLE 阶段）
    // =========================================================================

    private static void tryTriggerCompanion(EntityMaid maid, CompanionState state, long gameTime) {
        // All gates are checked before the dice, so the probability is a chance per eligible tick.
        // For example, 0.001 gives an expected wait of about 1000 ticks, or 50 s.
        if (!canTrigger(maid, state, gameTime)) return;

        double probability = ModConfig.CONFIG.companionTriggerProbability.get();
        // Zero or less disables triggering. A value of 1 or more triggers on the first eligible
        // tick, because nextDouble is below 1.
        if (probability <= 0.0) return;
        if (RANDOM.nextDouble() >= probability) return;

        LivingEntity owner = maid.getOwner();
        // canTrigger already requires a Player owner; this re-check gives a typed reference to
        // pass on.
        if (!(owner instanceof Player player)) return;

        triggerCompanion(maid, state, player, gameTime);
    }

    private static boolean canTrigger(EntityMaid maid, CompanionState state, long gameTime) {
        // 陪伴总开关
        if (!ModConfig.CONFIG.companionEnabled.get()) return false;
        // 未被驯服
        if (!maid.isTame()) return false;
        // 女仆阵亡
        if (!maid.isAlive()) return false;
        // 低血/垂死中
        if (LostStateHandler.isLowHpActive(maid)) return false;
        // 漫游中
        if (RaomingHandler.isRaomingActive(maid)) return false;
        // 互动冷却中
        if (state.cooldownEndTick >= 0 && gameTime < state.cooldownEndTick) return false;
        // 陪伴间隔中
        if (CompanionSleepInterval.isInInterval(maid.getUUID(), gameTime)) return false;
        // 睡觉中
        if (maid.isSleeping()) return false;
        // 游泳中
        if (maid.isVisuallySwimming()) return false;
        // 在水中
        if (maid.isInWater()) return false;
        // 骑乘（玩家或实体骑乘）
        if (maid.isPassenger()) return false;
        // 必须在空闲任务下
        if (!(maid.getTask() instanceof TaskIdle)) return false;
        // 工作模式为攻击类任务时禁止触发
        IMaidTask task = maid.getTask();
        if (task instanceof TaskAttack
                || task instanceof TaskDanmakuAttack
                || task instanceof TaskTridentAttack
                || task instanceof TaskBowAttack
                || task instanceof TaskCrossBowAttack) return false;

        // 三围条件：喜爱度 > 阈值、眠 > 阈值、食欲 > 阈值
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // Missing stats block the trigger. Each threshold is strict, so a stat exactly equal to
        // its threshold fails.
        if (stats == null) return false;
        if (stats.heart <= ModConfig.CONFIG.companionHeartThreshold.get()) return false;
        if (stats.sleep <= ModConfig.CONFIG.sleepLowThreshold.get()) return false;
        if (stats.food <= ModConfig.CONFIG.foodLowThreshold.get()) return false;

        // 主人在线且存活
        LivingEntity owner = maid.getOwner();
        if (!(owner instanceof Player)) return false;
        if (!owner.isAlive()) return false;
        // 在陪伴检测距离内
        double detectRange = ModConfig.CONFIG.companionDetectRange.get();
        // A full 3D squared distance; for example, a detect range of 8 gives a limit of 64. The
        // walk and sit phases measure horizontally only.
        if (maid.distanceToSqr(owner) > detectRange * detectRange) return false;

        // 不能与其他动画互斥
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) return false;
        if (FleeHandler.isFleeActive(maid)) return false;
        if (MercyHandler.isMercyActive(maid)) return false;
        if (FlattenHandler.isFlattenActive(maid)) return false;
        if (LonelinessHandler.isAnyInteractionActive(maid)) return false;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return false;
        if (MoreDanceHandler.isDanceActive(maid)) return false;
        if (FoodGuardHandler.isGuardEventActive(maid)) return false;
        if (LaowuPoseHandler.isPoseActive(maid)) return false;

        return true;
    }

    private static void triggerCompanion(EntityMaid maid, CompanionState state, Player owner, long gameTime) {
        UUID maidId = maid.getUUID();

        // 取消所有其他互动
        LonelinessHandler.cancelInteractionEventsForFoodGuard(maid);
        TailPullInteractionHandler.cancelInteraction(maid);
        MoreDanceHandler.cancelDance(maid);
        FoodGuardHandler.cancelGuard(maid);
        PullwbHandler.cancelPullwb(maid);
        LaowuPoseHandler.cancelPose(maid);
        PullearHandler.cancelPullear(maid);
        LonelinessHandler.cancelChokeEvent(maid);
        SleepWithYouHandler.cancelSleepWithYou(maid);
        MercyHandler.cancelMercy(maid);

        // 若处于 maidsit 中，先离开
        if (MaidsitHandler.isInMaidsit(maidId)) {
            MaidsitHandler.leaveMaidsit(maid);
        }

        // 若处于站姿，先关闭
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        // 保存工作模式并切换为待命（陪伴期间不执行原任务）
        saveWorkModeAndSwitchToIdle(maid, state);

        // 开始走路到主人
        state.animKind = nextAnimKind(state.lastAnimKind);
        state.phase = PHASE_WALK;
        state.walkStartTick = gameTime;
        // The cooldown counts from the trigger, not from the end. For example, a trigger at 1000
        // with 2400 cooldown ticks blocks new triggers until 3400, even if the visit ended at
        // 1200.
        state.cooldownEndTick = gameTime
                + ModConfig.CONFIG.companionCooldownTicks.get();
        // getOwner resolves this UUID on every later tick. The interval recorded next is shared
        // with sleep-with-you, and recordTrigger stores nothing for zero or negative seconds.
        state.ownerUuid = owner.getUUID();

        // 记录陪伴间隔（防止再次触发）
        CompanionSleepInterval.recordTrigger(
                maidId,
                gameTime,
                ModConfig.CONFIG.companionSleepWithYouIntervalSeconds.get()
        );

        // 使用原生导航接近主人
        maid.getNavigation().stop();
        // Starts the path at speed 0.6. The walk phase reissues moveTo every tick because the
        // owner may move.
        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
    }

    // =========================================================================
    // 走路阶段
    // =========================================================================

    private static void manageWalkPhase(EntityMaid maid, CompanionState state, long gameTime) {
        // Exits are checked in order (owner gone or dead, riding, too far, timed out) before
        // moving. Each one ends the visit through the plain path.
        Player owner = getOwner(maid, state);
        if (owner == null || !owner.isAlive()) {
            endCompanion(maid, state, false);
            return;
        }

        // 骑乘打断
        if (maid.isPassenger()) {
            endCompanion(maid, state, false);
            return;
        }

        // 距离过远：直接自动离场
        double giveUpRange = ModConfig.CONFIG.companionDetectRange.get() * 2.0;
        // Twice the detect range, measured horizontally. A detect range of 8 gives up beyond 16
        // blocks (256 squared), whatever the height difference.
        if (horizontalDistanceSq(maid, owner) > giveUpRange * giveUpRange) {
            endCompanion(maid, state, false);
            return;
        }

        // 走路超时
        if (gameTime - state.walkStartTick > WALK_TIMEOUT_TICKS) {
            endCompanion(maid, state, false);
            return;
        }

        // 保持向主人移动
        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);

        // 检查是否抵达
        double arriveRange = ModConfig.CONFIG.companionArriveRange.get();
        // Arrival is tested right after the new moveTo. enterSitPhase then stops navigation, so
        // the path just issued is dropped.
        if (horizontalDistanceSq(maid, owner) <= arriveRange * arriveRange) {
            enterSitPhase(maid, state, owner, gameTime);
        }
    }

    /**
     * Runs once per visit. The rewards and messages here are not repeated by manageSitPhase.
     */
    private static void enterSitPhase(EntityMaid maid, CompanionState state, Player owner, long gameTime) {
        state.phase = PHASE_SIT;
        maid.getNavigation().stop();
        maid.setInSittingPose(true);

        // 爱心粒子 + 好感度 +2
        NetworkHandler.sendToNearby(maid,
                new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));
        // Favorability rises by 2 only on arrival; abandoned walks give nothing.
        maid.getFavorabilityManager().add(2);

        // 随机粉色消息
        String rawText = ACCOMPANY_MESSAGES[RANDOM.nextInt(ACCOMPANY_MESSAGES.length)];
        // The same text appears twice: as a pink bubble above the maid and as a chat line to
        // players within 20 blocks.
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        // 动画
        if (state.animKind == ANIM_BEG) {
            // The BEG kind is shown through the begging flag, so any running animation id is
            // cleared to keep it from masking the pose.
            maid.setBegging(true);
            if (maid.animationId != 0) {
                clearMaidAnimation(maid);
            }
        } else {
            // RESTWITHYOU and SITWITHYOU are played as animation ids 142 and 143 and sent to
            // nearby clients.
            setMaidAnimation(maid, state.animKind == ANIM_RESTWITHYOU ? RESTWITHYOU_ANIM_ID : SITWITHYOU_ANIM_ID);
        }
        maid.getLookControl().setLookAt(owner);
    }

    // =========================================================================
    // 坐下阶段
    // =========================================================================

    private static void manageSitPhase(EntityMaid maid, CompanionState state, long gameTime) {
        // SIT has no time limit of its own. It ends when the owner is gone, dead or out of exit
        // range, when the maid rides, or through damage, cancellation or the config switch.
        Player owner = getOwner(maid, state);
        if (owner == null || !owner.isAlive()) {
            endCompanion(maid, state, false);
            return;
        }

        if (maid.isPassenger()) {
            endCompanion(maid, state, false);
            return;
        }

        // 距离过远：离场
        double exitRange = ModConfig.CONFIG.companionOwnerExitRange.get();
        // Uses its own exit range rather than the doubled detect range used while walking, and is
        // also horizontal only.
        if (horizontalDistanceSq(maid, owner) > exitRange * exitRange) {
            endCompanion(maid, state, false);
            return;
        }

        maid.getLookControl().setLookAt(owner);

        // 维持动画（避免被覆盖，同时不强制打断摸头等抢占动画）
        boolean coexistTouch = maid.animationId == PET_HEAD_ANIM_ID
                || maid.animationId == HUG_ANIM_ID
                || maid.animationId == PETREACTION_ANIM_ID
                || maid.animationId == PETREACTION_HOLD_ANIM_ID;
        // coexistTouch covers the head-pat, hug and pet-reaction ids (105, 106, 177, 178). They
        // are allowed to play over the visit instead of being cleared or overwritten.
        if (state.animKind == ANIM_BEG) {
            if (!maid.isBegging()) maid.setBegging(true);
            // Begging is re-asserted every tick, and any other non-touch animation is cleared each
            // tick.
            if (maid.animationId != 0 && !coexistTouch) {
                clearMaidAnimation(maid);
            }
        } else {
            int animId = state.animKind == ANIM_RESTWITHYOU
                    ? RESTWITHYOU_ANIM_ID : SITWITHYOU_ANIM_ID;
            // The station animation is restored only while flatten, choke, ear-pull and touch
            // animations are all absent. The id check below avoids resending the packet each tick.
            if (!FlattenHandler.isFlattenActive(maid)
                    && !LonelinessHandler.isChokeActive(maid)
                    && !PullearHandler.isPullearActive(maid)
                    && !coexistTouch) {
                if (maid.animationId != animId) {
                    setMaidAnimation(maid, animId);
                }
            }
        }
    }

    // =========================================================================
    // 逃跑阶段
    // =========================================================================

    private static void managePanicDelay(EntityMaid maid, CompanionState state, long gameTime) {
        // 0.5 秒后开始逃跑
        if (gameTime >= state.panicDelayEndTick) {
            // 计算逃跑目标
            Player owner = getOwner(maid, state);
            // Without a reachable owner there is no direction to flee from, so the panic chain
            // ends at once.
            if (owner == null || !owner.isAlive()) {
                finishPanic(maid, state);
                return;
            }

            // The flee target is measured from the owner, not the maid, along the unit vector from
            // owner to maid.
            double fleeDistance = ModConfig.CONFIG.companionFleeDistance.get();
            // 沿主人指向女仆的方向逃离主人
            double dx = maid.getX() - owner.getX();
            double dz = maid.getZ() - owner.getZ();
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Example: owner at (0,0), maid at (3,4): dist 5, unit (0.6,0.8); with fleeDistance 10
            // the target is (6,8). If the two nearly coincide, the maid flees along +X.
            if (dist > 0.001) {
                dx /= dist;
                dz /= dist;
            } else {
                dx = 1.0;
                dz = 0.0;
            }
            state.panicFleeTargetX = owner.getX() + dx * fleeDistance;
            state.panicFleeTargetY = maid.getY();
            state.panicFleeTargetZ = owner.getZ() + dz * fleeDistance;

            // Y is the maid's height at the moment of the hit, so the target may sit above or
            // below the ground at that point.
            state.phase = PHASE_PANIC_FLEE;
            // 手动驱动导航（不使用自定义Goal）
            maid.getNavigation().stop();
            maid.getNavigation().moveTo(state.panicFleeTargetX, state.panicFleeTargetY, state.panicFleeTargetZ, 0.6);
        }
    }

    private static void managePanicFlee(EntityMaid maid, CompanionState state, long gameTime) {
        // panicEndTick is fixed at the hit and bounds flee and circle together. A long flee eats
        // into circling time, and reaching the deadline mid-flee skips circling entirely.
        if (gameTime >= state.panicEndTick) {
            finishPanic(maid, state);
            return;
        }

        // 检查是否到达逃跑目标
        double distSq = maid.distanceToSqr(state.panicFleeTargetX, state.panicFleeTargetY, state.panicFleeTargetZ);
        // Within 2 blocks (4.0 squared, in 3D) counts as arrived. The circle is then centred where
        // the maid stands, not on the target.
        if (distSq <= 4.0) {
            // 到达逃跑距离，开始环绕
            maid.getNavigation().stop();
            state.phase = PHASE_PANIC_CIRCLE;
            state.panicCircleStartTick = gameTime;
            state.panicCircleCenterX = maid.getX();
            state.panicCircleCenterZ = maid.getZ();
        } else {
            // 持续向逃跑目标移动
            maid.getNavigation().moveTo(state.panicFleeTargetX, state.panicFleeTargetY, state.panicFleeTargetZ, 0.6);
        }
    }

    private static void managePanicCircle(EntityMaid maid, CompanionState state, long gameTime) {
        if (gameTime >= state.panicEndTick) {
            finishPanic(maid, state);
            return;
        }

        // 环绕逻辑：圆周移动
        long elapsedCircle = (gameTime - state.panicCircleStartTick) % 10L;
        double angle = elapsedCircle * (Math.PI / 5.0);
        double circleX = state.panicCircleCenterX + Math.cos(angle) * 2.0;
        double circleZ = state.panicCircleCenterZ + Math.sin(angle) * 2.0;
        maid.getNavigation().moveTo(circleX, maid.getY(), circleZ, 0.6);
    }

    // =========================================================================
    // 结束/清理
    // =========================================================================

    /**
     * 结束陪伴互动。
     *
     * @param playerAttackEnded 是否因被玩家打而结束（进入逃跑状态）
     */
    private static void endCompanion(EntityMaid maid, CompanionState state, boolean playerAttackEnded) {
        // Takes its own game time so that callers without one, such as cancelCompanion, can use
        // it.
        long gameTime = maid.level().getGameTime();
        // Stored on every exit, so the next visit continues the rotation even after an abandoned
        // walk.
        state.lastAnimKind = state.animKind;

        // 关闭表现
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }
        if (maid.isBegging()) {
            maid.setBegging(false);
        }
        // Only the two station ids are cleared; a touch animation that replaced them keeps
        // playing.
        if (maid.animationId == RESTWITHYOU_ANIM_ID || maid.animationId == SITWITHYOU_ANIM_ID) {
            clearMaidAnimation(maid);
        }
        maid.getNavigation().stop();

        // On this path the saved work task stays saved, and finishPanic restores it when the panic
        // chain ends.
        if (playerAttackEnded) {
            // 道歉并进入逃跑状态
            String rawText = APOLOGY_MESSAGES[RANDOM.nextInt(APOLOGY_MESSAGES.length)];
            showPinkChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));

            state.phase = PHASE_PANIC_DELAY;
            state.panicDelayEndTick = gameTime + PANIC_DELAY_TICKS;

            // 逃跑总时长：0.5s延迟 + 环绕时长 + 4s追加
            int circleTicks = ModConfig.CONFIG.companionFleeCircleSeconds.get() * 20;
            // Example: a 5-second circle config gives 100 ticks, so panic ends 10 + 100 + 80 = 190
            // ticks after the hit.
            state.panicEndTick = gameTime + PANIC_DELAY_TICKS + circleTicks + 80;
        } else {
            // 自动结束：恢复工作模式，转为空闲状态（等待 cooldown/间隔）
            restoreWorkMode(maid, state);
            // The maid returns to IDLE while the cooldown and interval set at trigger time still
            // apply.
            state.phase = PHASE_IDLE;
        }
    }

    /**
     * 完成逃跑流程，恢复工作模式，回到空闲状态。
     */
    private static void finishPanic(EntityMaid maid, CompanionState state) {
        // Navigation is stopped so a leftover circle or flee path does not keep moving the maid.
        state.phase = PHASE_IDLE;
        restoreWorkMode(maid, state);
        maid.getNavigation().stop();
    }

    /**
     * 外部调用：取消陪伴互动（被其他事件打断时）
     */
    public static void cancelCompanion(EntityMaid maid) {
        // Any non-idle phase, panic included, ends through the plain path: the work task is
        // restored and no apology is shown.
        CompanionState state = STATES.get(maid.getUUID());
        if (state != null && state.phase != PHASE_IDLE) {
            endCompanion(maid, state, false);
        }
    }

    /**
     * 外部调用：是否陪伴互动处于活动状态
     */
    public static boolean isCompanionActive(EntityMaid maid) {
        // Client-side callers always get false, because STATES is only filled by server ticks.
        if (maid == null || maid.level().isClientSide()) return false;
        CompanionState state = STATES.get(maid.getUUID());
        return state != null && (state.phase == PHASE_WALK || state.phase == PHASE_SIT);
    }

    // =========================================================================
    // 工具方法
    // =========================================================================

    private static int nextAnimKind(int lastAnimKind) {
        // Any value other than BEG or RESTWITHYOU, including 0 and SITWITHYOU, yields BEG.
        if (lastAnimKind == ANIM_BEG) return ANIM_RESTWITHYOU;
        if (lastAnimKind == ANIM_RESTWITHYOU) return ANIM_SITWITHYOU;
        return ANIM_BEG;
    }

    private static Player getOwner(EntityMaid maid, CompanionState state) {
        if (state.ownerUuid == null) return null;
        // Looks only in the maid's own level, so an owner in another dimension resolves to null
        // and ends the visit.
        Entity entity = ((ServerLevel) maid.level()).getEntity(state.ownerUuid);
        return (entity instanceof Player player) ? player : null;
    }

    /**
     * Ignores Y so that stairs or slopes between maid and owner do not affect arrival or exit
     * checks.
     */
    private static double horizontalDistanceSq(EntityMaid maid, Entity owner) {
        double dx = maid.getX() - owner.getX();
        double dz = maid.getZ() - owner.getZ();
        return dx * dx + dz * dz;
    }

    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        // The record time is wall-clock milliseconds, not game ticks.
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static void clearMaidAnimation(EntityMaid maid) {
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    // ---- 工作模式保存/切换 ----

    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, CompanionState state) {
        // A task already saved is never overwritten, so an earlier saved task survives until
        // restoreWorkMode runs.
        if (state.savedWorkTask != null) return; // 已保存，交互尚未结束
        IMaidTask currentTask = maid.getTask();
        // Null or idle tasks are not saved, which makes the later restore a no-op.
        if (currentTask == null || currentTask instanceof TaskIdle) return;
        state.savedWorkTask = currentTask;
        maid.setTask(TaskManager.getIdleTask());
    }

    private static void restoreWorkMode(EntityMaid maid, CompanionState state) {
        // Clearing the field after restoring makes repeated restores harmless.
        if (state.savedWorkTask != null) {
            maid.setTask(state.savedWorkTask);
            state.savedWorkTask = null;
        }
    }

    // ---- 粉色气泡 ----

    private static void showPinkChatBubble(EntityMaid maid, String text) {
        // The colour is applied only to the bubble; the chat broadcast uses the uncoloured text.
        Component pinkMsg = Component.literal(text).withColor(PINK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pinkMsg));
    }

    // ---- 消息广播 ----

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    // =========================================================================
    // 状态类
    // =========================================================================

    private static class CompanionState {
        int phase = PHASE_IDLE;           // 当前阶段
        int animKind = ANIM_BEG;          // 本次陪伴动画类型（STATION 模式）
        /**
         * 0 means no visit has ended yet; it is only written in endCompanion.
         */
        int lastAnimKind = 0;             // 上次动画类型（用于轮换）
        long walkStartTick = -1;          // 走路开始 tick
        /**
         * -1 means no cooldown; canTrigger ignores negative values.
         */
        long cooldownEndTick = -1;        // 陪伴触发后的冷却结束 tick
        UUID ownerUuid;                   // 主人 UUID

        // 逃跑阶段
        long panicDelayEndTick = -1;      // 被打后等待结束 tick
        /**
         * Shared deadline for PANIC_FLEE and PANIC_CIRCLE, set at the hit.
         */
        long panicEndTick = -1;           // 逃跑流程结束 tick

        // 逃跑目标位置
        double panicFleeTargetX;
        /**
         * Written once in managePanicDelay and then reused on every flee tick.
         */
        double panicFleeTargetY;
        double panicFleeTargetZ;

        // 环绕阶段
        long panicCircleStartTick = -1;
        /**
         * Fixed at the moment the flee target is reached; circling never re-centres.
         */
        double panicCircleCenterX;
        double panicCircleCenterZ;

        // 陪伴开始前的工作模式（null 表示未保存或陪伴结束后已恢复）
        IMaidTask savedWorkTask;
    }
}
