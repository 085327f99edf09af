package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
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
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Per-maid loneliness and request logic driven from NeoForge events. All state lives in STATES,
 * keyed by maid UUID, and end-tick fields use -1 to mean "not running".
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    private static final Random RANDOM = new Random();
    // 每个女仆独立的计数状态，key 为女仆 UUID
    private static final Map<UUID, LonelinessState> STATES = new HashMap<>();

    /**
     * 管理女仆的主动请求状态（摸头/抱抱/摸尾巴/展示/打盹/饥饿）
     *
     * @param maid  女仆实体
     * @param state 女仆的状态
     */
    private static void manageActiveRequests(
            EntityMaid maid, LonelinessState state,
            LivingEntity owner, long gameTime) {

        // 御币舞动画期间取消请求
        if (state.goheiDanceEndTick >= 0) {
            cancelActiveRequest(maid, state);
            return;
        }

        // Request types are 1 pet head, 2 hug, 3 tail brush, 4 show-off, 5 sleepy and 6 hunger. A
        // value of 0 means no request.
        if (state.activeRequestType == 0) return;

        if (maid.isInWater()) {
            cancelActiveRequest(maid, state);
            return;
        }

        // 主人不存在或已死亡时取消请求
        if (owner == null || !owner.isAlive()) {
            cancelActiveRequest(maid, state);
            return;
        }

        // A range of 0 or less turns off the distance cancel. Distances are compared squared, so a
        // range of 8 cancels once distanceToSqr is above 64.
        double detectionRange = getRequestDetectionRange(state.activeRequestType);
        if (detectionRange > 0 && maid.distanceToSqr(owner) > detectionRange * detectionRange) {
            cancelActiveRequest(maid, state);
            return;
        }

        if (state.activeRequestType == 1
                || state.activeRequestType == 2) {
            // qdq/bb 请求：设置 begging，并在距离过远时靠近主人
            maid.setBegging(true);
            if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                // 距离过远时轻微靠近主人
                double distSq = maid.distanceToSqr(owner);
                // 4.0 is 2 blocks squared, so the maid walks at a 0.6 speed factor only while she
                // is more than 2 blocks away. Sitting or maidsit maids are never moved.
                if (distSq > 4.0) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
            }
            maid.getLookControl().setLookAt(owner);
        } else if (state.activeRequestType == 3) {
            // mwba 请求：与主人朝向一致，并播放摸尾巴动画
            float yaw = owner.getYRot();
            // Yaw, head and body rotation are all set so the maid faces the same way as the owner
            // during the tail-brush request.
            maid.setYRot(yaw);
            maid.yHeadRot = yaw;
            maid.yBodyRot = yaw;
            // The animation packet is sent only when the id changes, not on every tick. Resetting
            // animationRecordTime restarts the animation clock.
            if (maid.animationId != 107) {
                maid.animationId = 107;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), 107));
            }
        } else if (state.activeRequestType == 4) {
            // kz 请求：showOffEndTick < 0 表示尚未开始展示
            if (state.showOffEndTick >= 0 && gameTime >= state.showOffEndTick) {
                // 展示结束，取消请求（cancelActiveRequest 会清除动画并恢复工作）
                cancelActiveRequest(maid, state);
                return;
            }
            // 展示期间始终面向主人
            maid.getLookControl().setLookAt(owner);
        } else if (state.activeRequestType == 5) {
            // dsh/kun 请求：女仆播放打盹/困动画，持续移动接近主人
            if (state.sleepRequestEndTick >= 0 && gameTime >= state.sleepRequestEndTick) {
                cancelActiveRequest(maid, state);
                return;
            }
            if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                double distSq = maid.distanceToSqr(owner);
                if (distSq > 4.0) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
            }
            if (maid.animationId != 109) {
                maid.animationId = 109;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), 109));
            }
            maid.getLookControl().setLookAt(owner);
        } else if (state.activeRequestType == 6) {
            // e/ci 请求：女仆播放饥饿动画，持续移动接近主人
            if (state.hungerRequestEndTick >= 0 && gameTime >= state.hungerRequestEndTick) {
                cancelActiveRequest(maid, state);
                return;
            }
            if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                double distSq = maid.distanceToSqr(owner);
                if (distSq > 4.0) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
            }
            if (maid.animationId != 110) {
                maid.animationId = 110;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), 110));
            }
            maid.getLookControl().setLookAt(owner);
        }
    }

    /**
     * 判断任务是否为战斗类任务
     */
    private static boolean isCombatTask(IMaidTask task) {
        return task instanceof TaskAttack
                || task instanceof TaskBowAttack
                || task instanceof TaskTridentAttack
                || task instanceof TaskCrossBowAttack
                || task instanceof TaskDanmakuAttack;
    }

    /**
     * 保存当前工作模式并切换为发呆模式。
     * 战斗任务和发呆任务不会被保存。
     */
    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, LonelinessState state) {
        // The task is saved only once. A second call cannot overwrite the real work task with the
        // idle task it switched to.
        if (state.savedWorkTask != null) return; // 已经保存过

        IMaidTask currentTask = maid.getTask();
        if (currentTask == null) return;

        // Combat and idle tasks are left in place and not saved, so a later restoreWorkMode has
        // nothing to restore for them.
        if (isCombatTask(currentTask) || currentTask instanceof TaskIdle) {
            return;
        }

        state.savedWorkTask = currentTask;
        maid.setTask(TaskManager.getIdleTask());
    }

    /**
     * 恢复之前保存的工作模式。
     */
    private static void restoreWorkMode(EntityMaid maid, LonelinessState state) {
        // Clearing after the restore makes repeated calls no-ops. Every cancel and resolve path
        // can call this without switching the task twice.
        if (state.savedWorkTask != null) {
            maid.setTask(state.savedWorkTask);
            state.savedWorkTask = null;
        }
    }

    /**
     * 取消当前请求，恢复移动速度并清除动画和状态
     */
    private static void cancelActiveRequest(EntityMaid maid, LonelinessState state) {
        // 恢复 begging 状态、移动速度和动画
        if (state.activeRequestType == 1
                || state.activeRequestType == 2) {
            maid.setBegging(false);
        }
        if (state.activeRequestType == 3) {
            // 恢复移动速度
            if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeedForTailBrush);
            }
            // The animation is reset only if it is still this request's own id, so an animation
            // started by another event is not overwritten. A maid in maidsit returns to 102
            // instead of 0.
            if (maid.animationId == 107) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        if (state.activeRequestType == 4) {
            // kz 不修改移动速度，只重置动画
            if (maid.animationId == 104) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        if (state.activeRequestType == 5) {
            // dsh 不修改移动速度，只重置动画
            if (maid.animationId == 109) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        if (state.activeRequestType == 6) {
            // ci/e 不修改移动速度，只重置动画
            if (maid.animationId == 110) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        // The fields are reset only after every type-specific branch above, because those branches
        // test activeRequestType. Clearing it first would skip the begging, speed and animation
        // cleanup.
        state.activeRequestType = 0;
        state.requestingPlayerId = null;
        state.showOffEndTick = -1;
        state.sleepRequestEndTick = -1;
        state.hungerRequestEndTick = -1;
        // 恢复之前保存的工作模式
        restoreWorkMode(maid, state);
    }

    /**
     * 判断女仆当前是否处于自动摸头请求状态中
     */
    public static boolean isInAutoRequestPetHead(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        return state != null && state.activeRequestType == 1;
    }

    /**
     * 判断女仆当前是否处于自动抱抱请求状态中
     */
    public static boolean isInAutoRequestHug(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        return state != null && state.activeRequestType == 2;
    }

    /**
     * 判断女仆当前是否处于自动摸尾巴请求状态中
     */
    public static boolean isInAutoRequestTailBrush(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        return state != null && state.activeRequestType == 3;
    }

    /**
     * 女仆被摸头时调用，立即处理摸头请求的完成逻辑。
     */
    public static void resolveAutoRequestPetHead(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null || state.activeRequestType != 1) return;

        // 取消 begging（请求状态）
        maid.setBegging(false);

        // 广播感谢消息并显示聊天气泡
        Component msg = PET_HEAD_THANK_YOU_MESSAGES.get(RANDOM.nextInt(PET_HEAD_THANK_YOU_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);
        // 重置状态
        state.activeRequestType = 0;
        state.requestingPlayerId = null;
        // 恢复之前保存的工作模式
        restoreWorkMode(maid, state);
    }

    /**
     * 女仆被抱抱时调用，立即处理抱抱请求的完成逻辑。
     */
    public static void resolveAutoRequestHug(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null || state.activeRequestType != 2) return;

        // 取消 begging（请求状态）
        maid.setBegging(false);

        // 广播感谢消息并显示聊天气泡
        Component msg = HUG_THANK_YOU_MESSAGES.get(RANDOM.nextInt(HUG_THANK_YOU_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);
        // 重置状态
        state.activeRequestType = 0;
        state.requestingPlayerId = null;
        // 恢复之前保存的工作模式
        restoreWorkMode(maid, state);
    }

    /**
     * 女仆被摸尾巴时调用，立即处理摸尾巴请求的完成逻辑。
     */
    public static void resolveAutoRequestTailBrush(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null || state.activeRequestType != 3) return;

        // 恢复移动速度
        if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
            // The same sitting and maidsit rule as in cancelActiveRequest applies: the saved speed
            // is restored only when the maid is free to move.
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeedForTailBrush);
        }
        // 重置摸尾巴动画（动画ID=107）
        if (maid.animationId == 107) {
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid,
                    new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
        // 同时取消 begging
        maid.setBegging(false);

        // 广播感谢消息并显示聊天气泡
        Component msg = TAIL_BRUSH_THANK_YOU_MESSAGES.get(RANDOM.nextInt(TAIL_BRUSH_THANK_YOU_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);
        // 重置状态
        state.activeRequestType = 0;
        state.requestingPlayerId = null;
        // 恢复之前保存的工作模式
        restoreWorkMode(maid, state);
    }

    /**
     * 检测女仆周围是否有其他存活的女仆
     * @param maid 当前女仆
     * @param range 检测距离
     */
    public static boolean hasOtherMaidNearby(EntityMaid maid, double range) {
        double rangeSq = range * range;
        // The inflated box is a cube, so the squared-distance test below trims matches to a true
        // sphere of radius range. The loop returns on the first match.
        for (Entity entity : maid.level().getEntitiesOfClass(EntityMaid.class, maid.getBoundingBox().inflate(range))) {
            if (entity == maid) continue;
            if (entity instanceof EntityMaid otherMaid) {
                if (otherMaid.isAlive() && maid.distanceToSqr(otherMaid) <= rangeSq) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断女仆当前是否处于孤独状态
     */
    public static boolean isLonely(UUID maidId) {
        LonelinessState state = STATES.get(maidId);
        return state != null && state.isLonely;
    }

    /**
     * 附近有其他已驯服女仆时（冷却结束后）：心情低于 heartHighThreshold 则增加心情，
     * 并显示随机的聊天气泡。
     */
    private static void tryTriggerOtherTamedMaidHeart(EntityMaid maid, LonelinessState state, long gameTime) {
        double range = ModConfig.CONFIG.heartOtherTamedMaidRange.get();
        // The nearby scan runs before the cooldown check, so it costs an entity query on every
        // call, even during cooldown.
        if (!hasOtherTamedMaidNearby(maid, range)) return;

        // The config is in seconds and is converted to 20 ticks per second. For example, 30
        // seconds gives 600 ticks.
        int cooldownTicks = ((Integer) ModConfig.CONFIG.heartOtherTamedMaidCooldownSeconds.get()) * 20;
        if (state.heartOtherTamedMaidCooldownEnd >= 0 && gameTime < state.heartOtherTamedMaidCooldownEnd) return;

        // The cooldown is armed whether or not heart is added. A maid already at or above the
        // threshold still gets the bubble and waits the full cooldown.
        state.heartOtherTamedMaidCooldownEnd = gameTime + cooldownTicks;

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // A missing stats entry is treated as heart 50 when comparing against the threshold.
        int currentHeart = stats != null ? stats.heart : 50;
        int heartHighThreshold = ModConfig.CONFIG.heartHighThreshold.get();

        if (currentHeart < heartHighThreshold) {
            int delta = ModConfig.CONFIG.heartOtherTamedMaidDelta.get();
            MaidStatsHandler.addHeart(maid, delta);
        }

        String rawText = OTHER_TAMED_MAID_MESSAGES[RANDOM.nextInt(OTHER_TAMED_MAID_MESSAGES.length)];
        // The message color 0x000000 renders the bubble text in black.
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(Component.literal(rawText).withColor(0x000000)));
    }

    /**
     * 检测女仆周围是否有其他存活的已驯服女仆
     */
    private static boolean hasOtherTamedMaidNearby(EntityMaid maid, double range) {
        double rangeSq = range * range;
        for (EntityMaid other : maid.level().getEntitiesOfClass(EntityMaid.class, maid.getBoundingBox().inflate(range))) {
            if (other == maid) continue;
            if (!other.isAlive()) continue;
            if (!other.isTame()) continue;
            if (maid.distanceToSqr(other) <= rangeSq) return true;
        }
        return false;
    }

    /**
     * 查询女仆当前是否有任意交互事件正在占用其动画或行为。
     */
    public static boolean isAnyInteractionActive(EntityMaid maid) {
        // The handler checks come before the null-state return. A maid with no LonelinessState can
        // still report an active interaction from another handler.
        LonelinessState state = STATES.get(maid.getUUID());

        // --- 拍打事件 ---
        if (SlapHandler.isSlapActive(maid)) return true;

        // --- 反拍事件 ---
        if (WbhurtHandler.isWbhurtActive(maid)) return true;

        // --- 夜袭事件 ---
        if (NightRaidHandler.isNightRaidActive(maid)) return true;

        // --- 拽耳朵事件 ---
        if (PullearHandler.isPullearActive(maid)) return true;

        // --- 陪伴事件 ---
        if (CompanionHandler.isCompanionActive(maid)) return true;

        // --- 一起睡事件 ---
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) return true;

        // --- 逃跑事件 ---
        if (FleeHandler.isFleeActive(maid)) return true;

        // --- 逃跑攻击事件 ---
        if (EscapeAttackHandler.isEscapeAttackActive(maid)) return true;

        // --- 吊起女仆事件 ---
        if (HangMaidHandler.isHangActive(maid)) return true;

        // --- 吊起类别事件 ---
        if (HangTypeHandler.isHangTypeActive(maid)) return true;

        // --- 饶女仆一命事件 ---
        if (MercyHandler.isMercyActive(maid)) return true;

        // --- 铃铛相关事件（乞讨/迷路/拉回）---
        if (MaidBellHandler.isBeggingActive(maid)) return true;
        if (MaidBellHandler.isLostBellActive(maid)) return true;
        if (MaidBellHandler.isPullbackActive(maid)) return true;

        // --- 乞讨食物事件 ---
        if (BegFoodHandler.isBegFoodActive(maid)) return true;

        // --- 一起吃事件 ---
        if (EatTogetherHandler.isEatTogetherActive(maid)) return true;

        // --- 安慰主人事件 ---
        if (ComfortOwnerHandler.isComfortOwnerActive(maid)) return true;

        // --- 牵绳事件 ---
        if (LeashHandler.isLeashActive(maid)) return true;

        // --- 更加丰富的行为事件 ---
        if (MoreExpressionHandler.isMoreExpressionActive(maid)) return true;

        // --- 害怕你的武器 ---
        if (AfraidWeaponHandler.isAfraidWeaponActive(maid)) return true;

        // --- 刷子 / 牵手 / 刷子请求 / 礼物事件 ---
        if (BrushHandler.isBrushActive(maid)) return true;
        if (HoldHandHandler.isHoldHandActive(maid)) return true;
        if (BrushRequestHandler.isBrushRequestActive(maid)) return true;
        if (GiftHandler.isGiftActive(maid)) return true;

        // --- LonelinessState 成员字段检查 ---
        if (state == null) return false;

        // --- 主动请求 ---
        if (state.activeRequestType != 0) return true;

        // --- 自给自足与清洁动画 ---
        if (state.selfReliancePhase > 0) return true;
        if (state.selfReliancePanicPhase > 0) return true;
        if (state.cleanwbAnimEndTick >= 0) return true;

        // --- 特殊动画状态 ---
        if (state.thunderComfortPhase > 0) return true;
        if (state.thunderComfortLookingForBed) return true;
        // End-tick fields count as active at 0 or above. Only -1 means idle.
        if (state.fearBaotouAnimEndTick >= 0) return true;
        if (state.sadEventAnimEndTick >= 0) return true;
        if (state.kunAnimEndTick >= 0) return true;
        if (state.tailBitePhase > 0) return true;

        // --- 申请状态 ---
        if (state.sleepRequestEndTick >= 0) return true;
        if (state.hungerRequestEndTick >= 0) return true;
        if (state.askFoodPhase > 0) return true;
        if (state.snackCabinetPhase > 0) return true;
        if (state.goToBedPhase > 0) return true;

        // --- LonelinessState 独立事件 ---
        if (state.chokeEventActive) return true;
        if (state.escapeEventPhase > 0) return true;
        if (state.selfEatActive) return true;
        if (state.goheiDanceEndTick >= 0) return true;
        if (state.jijijiTrapped) return true;
        if (state.wildMaidTargetUUID != null) return true;
        if (state.fightArenaTargetUUID != null) return true;
        if (state.overeatingEventActive) return true;

        return false;
    }

    // ==================== 交互事件统一取消入口 ====================

    /**
     * 仅取消自给自足事件及自己吃相关的其他事件。
     */
    public static void cancelInteractionEventsForPullwb(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        LonelinessState state = STATES.get(maidId);
        // The get-then-computeIfAbsent pair always leaves a state entry for this maid, so the
        // cancel below works on a real object.
        if (state == null) {
            state = STATES.computeIfAbsent(maidId, k -> new LonelinessState());
        }
        long gameTime = maid.level().getGameTime();
        if (state.selfReliancePhase > 0) {
            endSelfRelianceEvent(maid, state, gameTime);
        }
        // Only the self-reliance event and the events tied to self-eat are ended. Gohei dance,
        // jijiji and combat targets are left running.
        cancelOtherEventsForSelfEat(maid, state);
    }

    /**
     * 护食事件取消入口，同时清除野生女仆战斗状态。
     */
    public static void cancelInteractionEventsForFoodGuard(EntityMaid maid) {
        cancelInteractionEventsCommon(maid, true);
    }

    public static void cancelInteractionEventsForPullear(EntityMaid maid) {
        cancelInteractionEventsCommon(maid, false);
    }

    public static void cancelInteractionEventsForInjury(EntityMaid maid) {
        cancelInteractionEventsCommon(maid, false);
    }

    /**
     * 中断御币舞和清洁动画（动画ID=120）。
     */
    public static void cancelGoheiDanceAndCleanWbForPetReaction(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null) return;

        if (state.goheiDanceEndTick >= 0) {
            interruptGoheiDance(maid, state);
        }
        if (state.cleanwbAnimEndTick >= 0) {
            // The end tick is cleared even when another animation has replaced 120. Only a
            // still-playing 120 is reset to 0.
            state.cleanwbAnimEndTick = -1;
            if (maid.animationId == 120) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid,
                        new MaidAnimationPackage(maid.getId(), 0));
            }
        }
    }

    /**
     * 被牵绳时取消女仆自发触发的事件及当前请求。
     */
    public static void cancelSelfTriggeredEventsOnLeash(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null) return;

        // The gohei dance and cleanwb cancel refetches the same state, which is then used for the
        // request cancel.
        cancelGoheiDanceAndCleanWbForPetReaction(maid);
        if (state.activeRequestType != 0) {
            cancelActiveRequest(maid, state);
        }
    }

    /**
     * 取消打招呼动画（动画ID=100）。
     */
    public static void cancelHiGreeting(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null) return;

        state.hiGreetEndTick = -1;
        // The greeting resets to 0 even in maidsit, unlike the request cancels that fall back to
        // 102.
        if (maid.animationId == 100) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid,
                    new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    /**
     * 陪伴睡觉期间处理摸头（动画ID=105）和抱抱（动画ID=106）动画的计时与恢复。
     */
    private static void managePetHeadAndHugWhileCompanionSleeping(EntityMaid maid, LonelinessState state, long gameTime) {
        if (ModConfig.CONFIG.petHeadEnabled.get()) {
            // The timer starts on the first tick animation 105 is seen. 52 ticks is about 2.6
            // seconds at 20 ticks per second.
            if (maid.animationId == 105 && state.petHeadAnimEndTick < 0) {
                state.petHeadAnimEndTick = gameTime + 52L;
            }
            // While this feature is disabled in config, a running timer is neither advanced nor
            // restored.
            if (state.petHeadAnimEndTick >= 0) {
                if (gameTime >= state.petHeadAnimEndTick) {
                    restorePetHeadAnim(maid, state);
                } else {
                    LivingEntity owner = maid.getOwner();
                    if (owner != null && owner.isAlive()) {
                        maid.getLookControl().setLookAt(owner);
                    }
                }
            }
        }
        if (ModConfig.CONFIG.hugEnabled.get()) {
            if (maid.animationId == 106 && state.hugAnimEndTick < 0) {
                // The hug timer works the same way: 50 ticks, about 2.5 seconds, from the first
                // tick animation 106 is seen.
                state.hugAnimEndTick = gameTime + 50L;
            }
            if (state.hugAnimEndTick >= 0) {
                if (gameTime >= state.hugAnimEndTick) {
                    restoreHugAnim(maid, state);
                } else {
                    LivingEntity owner = maid.getOwner();
                    if (owner != null && owner.isAlive()) {
                        maid.getLookControl().setLookAt(owner);
                    }
                }
            }
        }
    }

    /**
     * 交互事件的公共取消逻辑。
     *
     * @param clearWildCombat 是否同时清除野生女仆战斗目标
     */
    private static void cancelInteractionEventsCommon(EntityMaid maid, boolean clearWildCombat) {
        UUID maidId = maid.getUUID();
        LonelinessState state = STATES.get(maidId);
        if (state == null) {
            // A state entry is created if none exists, so later ticks see the cleared fields
            // rather than a missing entry.
            state = STATES.computeIfAbsent(maidId, k -> new LonelinessState());
        }
        long gameTime = maid.level().getGameTime();
        if (state.selfReliancePhase > 0) {
            endSelfRelianceEvent(maid, state, gameTime);
        }
        cancelOtherEventsForSelfEat(maid, state);
        // The self-eat flag is cleared after its related events are cancelled, since
        // cancelOtherEventsForSelfEat runs with the flag still set.
        if (state.selfEatActive) {
            state.selfEatActive = false;
        }
        if (state.goheiDanceEndTick >= 0) {
            interruptGoheiDance(maid, state);
        }
        if (state.jijijiTrapped) {
            interruptJijiji(maid, state);
        }
        // Wild-maid combat is cleared only on the food-guard path. The fight-arena target below is
        // cleared on every path.
        if (clearWildCombat && state.wildMaidTargetUUID != null) {
            restoreWildMaidAttackMode(maid, state);
            state.wildMaidTargetUUID = null;
            state.wildMaidLastAttackTick = -1;
        }
        state.fightArenaTargetUUID = null;
        state.fightArenaLastAttackTick = -1;
        if (state.overeatingEventActive) {
            state.overeatingEventActive = false;
        }
        // Navigation is stopped last, after every event that might still issue a move has been
        // cleared.
        maid.getNavigation().stop();
    }

    /**
     * 取消任意正在进行的主动请求。
     */
    public static void cancelAnyActiveRequest(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state != null && state.activeRequestType != 0) {
            cancelActiveRequest(maid, state);
        }
    }

    /**
     * 仅取消饥饿请求。
     */
    public static void cancelHungerRequest(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        // Only a hunger request (type 6) is cancelled. Any other active request is left as it is.
        if (state != null && state.activeRequestType == 6) {
            cancelActiveRequest(maid, state);
        }
    }
}
