package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import java.util.Random;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Server-side handler for the escape, thunderstorm-comfort, beg-for-mercy and stat-buff
 * behaviours. All timing is done in ticks, and a tick value of -1 in LonelinessState means "not
 * set".
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    private static final Random RANDOM = new Random();

    /** 全属性超高Buff触发时的台词 */
    private static final String[] ALL_HIGH_BUFF_MESSAGES = {
            "主人的力量！",
            "有主人在身边，酒狐就是无敌哒！"
    };

    /** 雷雨天恐惧事件台词 */
    private static final String[] THUNDER_FEAR_MESSAGES = {
            "主人，酒狐好害怕...",
            "主人，打雷好可怕(｡>﹏<｡)~"
    };

    /**
     * 管理逃跑/惊吓事件（逃跑 · 怕到抱头）
     */
    private static void manageEscapeEvent(EntityMaid maid, LonelinessState state, long currentTick) {
        // 飞剑舞进行中：结束逃跑/惊吓事件
        if (state.goheiDanceEndTick >= 0) {
            // This check comes before the phase check, so it runs on every tick while the gohei
            // dance lasts. It stops navigation and clears the escape state even when no escape
            // event is active.
            endEscapeEvent(maid, state);
            return;
        }

        // 无事件
        if (state.escapeEventPhase == 0) return;

        // 女仆入水则结束事件
        if (maid.isInWater()) {
            endEscapeEvent(maid, state);
            return;
        }

        // 女仆逃跑/惊吓时禁止坐下
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        if (state.escapeEventPhase == 1) {
            // 阶段1：逃跑阶段
            double distToFleeTarget = maid.distanceToSqr(
                    state.escapeEventFleeTargetX,
                    state.escapeEventFleeTargetY,
                    state.escapeEventFleeTargetZ);
            // The distance is squared, so 4.0 means within 2 blocks of the flee target.
            boolean hasArrived = distToFleeTarget <= 4.0;
            boolean timedOut = currentTick >= state.escapeEventFleeEndTick;

            if (hasArrived || timedOut) {
                // 跑到目的地或超时 → 进入阶段2（怕到抱头）

                maid.getNavigation().stop();
                state.escapeEventPhase = 2;
                // The config value is in seconds; at 20 ticks per second, 3 s gives 60 ticks.
                int baotouDuration = ModConfig.CONFIG.escapeEventBaotouDurationSeconds.get() * 20;
                state.escapeEventBaotouEndTick = currentTick + baotouDuration;
                // 强制切换为怕到抱头动画（ID 103）
                maid.animationId = 103;
                // The record time is wall-clock milliseconds, not ticks.
                maid.animationRecordTime = System.currentTimeMillis();
                // Nearby clients only play the new animation once they receive this packet.
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 103));
            } else {
                // 仍在逃跑中 → 向目标位置跑去
                maid.getNavigation().moveTo(
                        state.escapeEventFleeTargetX,
                        state.escapeEventFleeTargetY,
                        state.escapeEventFleeTargetZ,
                        0.6);
            }
        } else {
            // 阶段2：怕到抱头
            if (currentTick >= state.escapeEventBaotouEndTick) {
                // 怕到抱头结束 → 结束事件
                endEscapeEvent(maid, state);
            } else {
                // 停止移动，锁定位置和速度
                maid.getNavigation().stop();
                // Only horizontal motion is zeroed, so the maid still falls or lands normally
                // while cowering.
                maid.setDeltaMovement(0, maid.getDeltaMovement().y, 0);
                // 确保动画保持为怕到抱头
                if (maid.animationId != 103) {
                    // Re-applied only when something else has changed the animation, so clients
                    // are not sent a packet on every tick.
                    maid.animationId = 103;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 103));
                }
            }
        }
    }

    /**
     * 结束逃跑/惊吓事件，恢复正常动画和行为。
     */
    private static void endEscapeEvent(EntityMaid maid, LonelinessState state) {
        // The animation is reset only if it is still 103 and no fear-baotou animation timer is
        // pending; that timer keeps control of the animation. The maid returns to idle (0), or to
        // 102 while she is in maidsit.
        if (maid.animationId == 103 && state.fearBaotouAnimEndTick < 0) {
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
        // 停止移动
        maid.getNavigation().stop();
        // 重置事件状态
        state.escapeEventPhase = 0;
        state.escapeEventBaotouEndTick = -1;
        state.escapeEventFleeEndTick = -1;

    }

    // ====================== 雷雨天陪伴事件 ======================

    /**
     * 尝试触发雷雨天女仆陪伴事件。
     */
    private static void tryTriggerThunderComfortEvent(EntityMaid maid, LonelinessState state, long currentTick) {

        // 已在陪伴事件中，不重复触发
        if (state.thunderComfortPhase > 0) return;

        // 正在寻床中，不重新触发陪伴事件
        if (state.thunderComfortLookingForBed) return;

        // 检查概率
        double probability = ModConfig.CONFIG.thunderComfortProbability.get();
        // nextDouble() returns values in [0, 1), so a probability of 0 or less never fires and 1
        // or more always fires.
        if (probability <= 0) return;

        // 检查服务端世界是否正在打雷
        if (!(maid.level() instanceof ServerLevel serverLevel)) return;
        // Only a thundering server world can start the event; this is also what makes the later
        // ServerLevel cast in the manage method hold.
        if (!serverLevel.isThundering()) return;

        // 检查冷却时间
        if (state.thunderComfortCooldownEnd >= 0 && currentTick < state.thunderComfortCooldownEnd) return;

        // 检查心情条件
        int heartThreshold = ModConfig.CONFIG.thunderComfortHeartThreshold.get();
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        // Missing stats block the event. Heart must be strictly above the threshold.
        if (stats.heart <= heartThreshold) return;

        // 概率检查
        if (RANDOM.nextDouble() >= probability) return;

        // 触发陪伴事件，进入冷却
        int cooldownTicks = ModConfig.CONFIG.thunderComfortCooldownTicks.get();
        // The cooldown starts before the player search, so a trigger that finds no player still
        // uses up the cooldown.
        state.thunderComfortCooldownEnd = currentTick + cooldownTicks;


        // 唤醒女仆，并将血量设为最大血量的 30%
        if (maid.isSleeping()) maid.stopSleeping();
        // Health is set to exactly 30% of max, up or down. For example, max 20 gives 6. This
        // happens even when no player is found below.
        maid.setHealth(maid.getMaxHealth() * 0.3f);

        // 寻找范围内最近的玩家
        double range = ModConfig.CONFIG.thunderComfortPlayerRange.get();
        Player target = findNearestPlayer(maid, range);
        if (target == null) {
            // 范围内没有玩家，直接退出（但保留冷却和血量设置）
            return;
        }

        // 打断其他事件
        SlapHandler.interruptOtherEvents(maid);

        // 设置状态
        state.thunderComfortTargetPlayerId = target.getUUID();
        // The base speed saved here is written back when the event is interrupted or resolved.
        state.thunderComfortSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        state.thunderComfortLookingForBed = false;
        // The bed-search state is cleared so an old search cannot carry over into the new event.
        state.thunderComfortBedSearchLastTalkTick = -1;

        boolean isSitting = maid.isMaidInSittingPose();

        // A standing maid first walks to the player (phase 1). A sitting maid starts comforting
        // where she is (phase 2).
        if (!isSitting) {
            // 未坐下：寻人阶段
            state.thunderComfortPhase = 1;
            maid.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 0.6);
        } else {
            // 坐下：直接进入陪伴阶段
            state.thunderComfortPhase = 2;
        }

        // 设置恐惧颤抖动画（ID 115）
        maid.animationId = 115;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 115));

        // 粉色台词 + 聊天栏广播
        String text = THUNDER_FEAR_MESSAGES[RANDOM.nextInt(THUNDER_FEAR_MESSAGES.length)];
        showPinkChatBubble(maid, text);
        broadcastMessage(maid, Component.literal(text));
        // Recording the talk tick makes the periodic line in the manage method wait a full 300
        // ticks before repeating.
        state.thunderComfortLastTalkTick = currentTick;
    }

    /**
     * 管理雷雨陪伴事件的每 tick 逻辑。
     */
    private static void manageThunderComfortEvent(EntityMaid maid, LonelinessState state, long currentTick) {
        // 无雷雨事件，但寻床阶段需要独立处理
        if (state.thunderComfortPhase == 0 && !state.thunderComfortLookingForBed) return;

        // ── 寻床阶段 ──────────────────────────────────────────────────
        if (state.thunderComfortLookingForBed) {
            // Turning off the together-sleep option cancels a bed search already in progress.
            if (!ModConfig.CONFIG.togetherSleepEnabled.get()) {
                state.thunderComfortLookingForBed = false;
                state.thunderComfortBedSearchLastTalkTick = -1;
                return;
            }
            // 女仆已自行入睡
            if (maid.isSleeping()) {
                // Once the maid is asleep the search ends with a final line, and she is not woken.
                state.thunderComfortLookingForBed = false;
                state.thunderComfortBedSearchLastTalkTick = -1;
                showPinkChatBubble(maid, "最喜欢主人大人了(っ> ᵕ <)っ");
                broadcastMessage(maid, Component.literal("最喜欢主人大人了(っ> ᵕ <)っ"));
                return;
            }
            // 不在休息时间段，取消寻床
            if (maid.getScheduleDetail() != Activity.REST) {
                // The search only continues while the schedule is REST.
                state.thunderComfortLookingForBed = false;
                state.thunderComfortBedSearchLastTalkTick = -1;
                return;
            }
            // 每15秒发送一次寻床台词（300 ticks）
            final long BED_SEARCH_INTERVAL = 300L;
            // A last-talk value below zero means the first line is sent on the first tick of the
            // search. After that, lines go out every 300 ticks (15 s).
            if (state.thunderComfortBedSearchLastTalkTick < 0 ||
                    currentTick - state.thunderComfortBedSearchLastTalkTick >= BED_SEARCH_INTERVAL) {
                showPinkChatBubble(maid, "主人...我可以睡在你旁边吗(｡>﹏<｡)~");
                broadcastMessage(maid, Component.literal("主人...我可以睡在你旁边吗(｡>﹏<｡)~"));
                state.thunderComfortBedSearchLastTalkTick = currentTick;
            }
            // While searching for a bed, none of the comfort-phase logic below runs.
            return;
        }

        // ── 陪伴事件阶段 ─────────────────────────────────────────────

        // 确保不在睡眠状态
        if (maid.isSleeping()) maid.stopSleeping();

        // 查找目标玩家
        Player target = null;
        if (state.thunderComfortTargetPlayerId != null) {
            // The player is looked up by UUID on every tick. A player who has died or is not
            // loaded counts as lost.
            Entity entity = ((ServerLevel) maid.level()).getEntity(state.thunderComfortTargetPlayerId);
            if (entity instanceof Player player && player.isAlive()) {
                target = player;
            }
        }

        // 目标丢失或超范围（24格），打断事件
        if (target == null || maid.distanceToSqr(target) > 576.0) {
            interruptThunderComfortEvent(maid, state);
            return;
        }

        if (state.thunderComfortPhase == 1) {
            // 阶段1：寻人阶段
            boolean isSitting = maid.isMaidInSittingPose();

            if (isSitting) {
                // 在寻人过程中坐下，直接原地进入陪伴阶段
                maid.getNavigation().stop();
                // Sitting down partway through the approach starts comforting on the spot.
                state.thunderComfortPhase = 2;
            } else if (target != null) {
                double distSq = maid.distanceToSqr(target);
                // 9.0 is 3 squared, so the maid stops approaching within 3 blocks.
                if (distSq > 9.0) {
                    // 距离 > 3 格，继续移动靠近
                    maid.getNavigation().moveTo(
                            target.getX(), target.getY(), target.getZ(), 0.6);
                } else {
                    // 到达 3 格内，进入陪伴阶段
                    state.thunderComfortPhase = 2;
                }
            }

            // 维持恐惧颤抖动画
            if (maid.animationId != 115) {
                maid.animationId = 115;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 115));
            }

            // 每15秒发送一次台词
            final long TALK_INTERVAL = 300L;
            // 300 ticks is 15 s between fear lines.
            if (state.thunderComfortLastTalkTick < 0 ||
                    currentTick - state.thunderComfortLastTalkTick >= TALK_INTERVAL) {
                String text = THUNDER_FEAR_MESSAGES[RANDOM.nextInt(THUNDER_FEAR_MESSAGES.length)];
                showPinkChatBubble(maid, text);
                broadcastMessage(maid, Component.literal(text));
                state.thunderComfortLastTalkTick = currentTick;
            }

        } else if (state.thunderComfortPhase == 2) {
            // 阶段2：陪伴阶段

            if (target != null && !maid.isMaidInSittingPose()) {
                // 始终朝向主人走（即使太近也保持移动/朝向）
                maid.getNavigation().moveTo(
                        target.getX(), target.getY(), target.getZ(), 0.6);
                // 确保眼神看向主人
                maid.getLookControl().setLookAt(target);
            }

            // 维持恐惧颤抖动画
            if (maid.animationId != 115) {
                maid.animationId = 115;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 115));
            }

            // 每15秒发送一次台词
            final long TALK_INTERVAL = 300L;
            if (state.thunderComfortLastTalkTick < 0 ||
                    currentTick - state.thunderComfortLastTalkTick >= TALK_INTERVAL) {
                String text = THUNDER_FEAR_MESSAGES[RANDOM.nextInt(THUNDER_FEAR_MESSAGES.length)];
                showPinkChatBubble(maid, text);
                broadcastMessage(maid, Component.literal(text));
                state.thunderComfortLastTalkTick = currentTick;
            }
        }
    }

    /**
     * 目标丢失或超范围时打断雷雨陪伴事件。
     */
    private static void interruptThunderComfortEvent(EntityMaid maid, LonelinessState state) {
        // Does nothing when no event is active, so it is safe to call on every check.
        if (state.thunderComfortPhase == 0) return;

        state.thunderComfortPhase = 0;
        maid.getNavigation().stop();
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.thunderComfortSavedSpeed);

        // 恢复动画
        if (maid.animationId == 115) {
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
    }

    /**
     * 玩家与女仆交互时解除雷雨陪伴事件，满足条件时进入寻床阶段。
     */
    private static void resolveThunderComfortByInteraction(EntityMaid maid,
                                                            LonelinessState state,
                                                            long currentTick) {
        // Interaction only resolves an active event, so a bed search can start only after a
        // comfort event.
        if (state.thunderComfortPhase == 0) return;

        state.thunderComfortPhase = 0;
        maid.getNavigation().stop();
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.thunderComfortSavedSpeed);

        // 恢复动画
        if (maid.animationId == 115) {
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }

        // 发送台词
        showPinkChatBubble(maid, "谢谢主人大人，酒狐不怕了~");
        broadcastMessage(maid, Component.literal("谢谢主人大人，酒狐不怕了~"));

        // 检查是否满足寻床条件：开启开关 + 休息时间段 + 未睡眠
        if (ModConfig.CONFIG.togetherSleepEnabled.get() &&
                maid.getScheduleDetail() == Activity.REST &&
                !maid.isSleeping()) {
            // The bed search is driven each tick by manageThunderComfortEvent.
            state.thunderComfortLookingForBed = true;
            // -1 makes the first bed-search line go out right away.
            state.thunderComfortBedSearchLastTalkTick = -1;
        }
    }

    /**
     * 查找距主人指定范围内、不是自己的最近女仆。
     */
    private static EntityMaid findNearestOtherMaidAroundOwner(EntityMaid self, Player owner, double range) {
        double rangeSq = range * range;
        EntityMaid nearest = null;
        double nearestDist = Double.MAX_VALUE;

        // The box is a coarse pre-filter. The squared-distance test below limits the result to a
        // sphere of the given radius around the owner.
        AABB searchBox = owner.getBoundingBox().inflate(range);
        for (EntityMaid candidate : self.level().getEntitiesOfClass(EntityMaid.class, searchBox)) {
            if (candidate == self) continue;
            if (!candidate.isAlive()) continue;
            double distSq = owner.distanceToSqr(candidate);
            if (distSq <= rangeSq && distSq < nearestDist) {
                nearest = candidate;
                nearestDist = distSq;
            }
        }

        // Returns null when no other living maid is in range.
        return nearest;
    }

    // ====================== 求饶台词 ======================

    /**
     * 尝试触发求饶台词（血量条件 + 固定间隔）。
     */
    private static void tryTriggerBegForMercyTalk(EntityMaid maid, LonelinessState state, long currentTick) {
        if (!ModConfig.CONFIG.begForMercyEnabled.get()) return;

        // 血量条件
        int healthThreshold = ModConfig.CONFIG.begForMercyHealthThreshold.get();
        // For example, 6 of 20 health gives 30%. Lines are spoken at or below the threshold.
        float healthPercent = (maid.getHealth() / maid.getMaxHealth()) * 100.0f;
        if (healthPercent > healthThreshold) return;

        // 固定间隔检查
        int intervalTicks = ModConfig.CONFIG.begForMercyIntervalSeconds.get() * 20;
        // The first line is spoken without waiting. After that, lines are spaced by at least the
        // interval.
        if (state.begForMercyLastTalkTick >= 0
                && (currentTick - state.begForMercyLastTalkTick) < intervalTicks) return;

        // 随机选择台词
        String text = BEG_FOR_MERCY_TEXTS[RANDOM.nextInt(BEG_FOR_MERCY_TEXTS.length)];

        // 显示粉色台词 + 发送聊天栏消息
        showPinkChatBubble(maid, text);
        broadcastMessage(maid, Component.literal(text));
        state.begForMercyLastTalkTick = currentTick;


    }

    // ====================== 工具方法 ======================

    /**
     * 查找距离女仆指定范围内最近的存活玩家。
     */
    private static Player findNearestPlayer(EntityMaid maid, double range) {
        double rangeSq = range * range;
        Player nearest = null;
        double nearestDist = Double.MAX_VALUE;

        // Only players in the maid's own level are considered. Dead players are skipped, and null
        // is returned if none are within range.
        for (Player player : maid.level().players()) {
            if (!player.isAlive()) continue;
            double distSq = maid.distanceToSqr(player);
            if (distSq <= rangeSq && distSq < nearestDist) {
                nearest = player;
                nearestDist = distSq;
            }
        }

        return nearest;
    }

    // ====================== 状态Buff系统 ======================

    /**
     * 根据女仆心情/睡眠/饱食三项数值，检测各Buff条件并应用/移除对应的原版状态效果。
     * <p>
     * 持续性Buff：条件满足时赋予效果（duration=-1），条件不满足时移除。
     * <p>
     * Buff 8：三项均达到阈值时赋予伤害抗性并发送红色台词（台词有冷却），
     * 条件不再满足时移除，之后再次满足才能重新触发。
     */
    private static void tryApplyStatBuffEffects(EntityMaid maid, LonelinessState state, long currentTick) {
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // Without stats, no buff is added or removed, and the active flags keep their current
        // values.
        if (stats == null) return;

        int heart = stats.heart;
        int sleep = stats.sleep;
        int food = stats.food;

        // ── Buff 1: 心情超高 → 再生V + 防火 + 水呼吸（duration=-1） ──
        int heartHigh = ModConfig.CONFIG.heartHighBuffThreshold.get();
        if (ModConfig.CONFIG.heartHighBuffEnabled.get() && heart >= heartHigh) {
            // The active flag makes the effects apply once when the condition starts to hold and
            // be removed once when it stops. They are not re-added every tick. A duration of -1
            // means infinite.
            if (!state.heartHighBuffActive) {
                state.heartHighBuffActive = true;
                // The amplifier is zero-based, so 4 gives Regeneration V.
                maid.addEffect(new MobEffectInstance(
                        MobEffects.REGENERATION, -1, 4, false, false));
                maid.addEffect(new MobEffectInstance(
                        MobEffects.FIRE_RESISTANCE, -1, 0, false, false));
                maid.addEffect(new MobEffectInstance(
                        MobEffects.WATER_BREATHING, -1, 0, false, false));
            }
        } else {
            if (state.heartHighBuffActive) {
                state.heartHighBuffActive = false;
                maid.removeEffect(MobEffects.REGENERATION);
                maid.removeEffect(MobEffects.FIRE_RESISTANCE);
                maid.removeEffect(MobEffects.WATER_BREATHING);
            }
        }

        // ── Buff 2: 心情极低 → 虚弱IV（duration=-1） ──
        int heartLow = ModConfig.CONFIG.heartLowBuffThreshold.get();
        if (ModConfig.CONFIG.heartLowBuffEnabled.get() && heart <= heartLow) {
            if (!state.heartLowBuffActive) {
                state.heartLowBuffActive = true;
                // Amplifier 3 gives level IV.
                maid.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, -1, 3, false, false));
            }
        } else {
            if (state.heartLowBuffActive) {
                state.heartLowBuffActive = false;
                maid.removeEffect(MobEffects.WEAKNESS);
            }
        }

        // ── Buff 3: 睡眠超高 → 伤害吸收IV（duration=-1） ──
        int sleepHigh = ModConfig.CONFIG.sleepHighBuffThreshold.get();
        if (ModConfig.CONFIG.sleepHighBuffEnabled.get() && sleep >= sleepHigh) {
            if (!state.sleepHighBuffActive) {
                state.sleepHighBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.ABSORPTION, -1, 3, false, false));
            }
        } else {
            if (state.sleepHighBuffActive) {
                state.sleepHighBuffActive = false;
                maid.removeEffect(MobEffects.ABSORPTION);
            }
        }

        // ── Buff 4: 睡眠极低 → 缓慢IV + 虚弱IV + 挖掘疲劳I（duration=-1） ──
        int sleepLow = ModConfig.CONFIG.sleepLowBuffThreshold.get();
        if (ModConfig.CONFIG.sleepLowBuffEnabled.get() && sleep <= sleepLow) {
            if (!state.sleepLowBuffActive) {
                state.sleepLowBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, -1, 3, false, false));
                maid.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, -1, 3, false, false));
                maid.addEffect(new MobEffectInstance(
                        MobEffects.DIG_SLOWDOWN, -1, 0, false, false)); // 挖掘疲劳I（amplifier=0=I级）
            }
        } else {
            if (state.sleepLowBuffActive) {
                state.sleepLowBuffActive = false;
                maid.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                maid.removeEffect(MobEffects.WEAKNESS);
                maid.removeEffect(MobEffects.DIG_SLOWDOWN);
            }
        }

        // ── Buff 5: 饱食超高 → 力量IV + 急迫II（duration=-1） ──
        int foodHigh = ModConfig.CONFIG.foodHighBuffThreshold.get();
        if (ModConfig.CONFIG.foodHighBuffEnabled.get() && food >= foodHigh) {
            if (!state.foodHighBuffActive) {
                state.foodHighBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_BOOST, -1, 3, false, false));
                maid.addEffect(new MobEffectInstance(
                        MobEffects.DIG_SPEED, -1, 1, false, false)); // 急迫II（amplifier=1=II级）
            }
        } else {
            if (state.foodHighBuffActive) {
                state.foodHighBuffActive = false;
                maid.removeEffect(MobEffects.DAMAGE_BOOST);
                maid.removeEffect(MobEffects.DIG_SPEED);
            }
        }

        // ── Buff 6: 饱食极低 → 饥饿 + 缓慢IV + 虚弱IV（duration=-1） ──
        int foodLow = ModConfig.CONFIG.foodLowBuffThreshold.get();
        if (ModConfig.CONFIG.foodLowBuffEnabled.get() && food <= foodLow) {
            if (!state.foodLowBuffActive) {
                state.foodLowBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.HUNGER, -1, 0, false, false)); // 饥饿I（amplifier=0=I级）
                maid.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, -1, 3, false, false)); // 缓慢IV
                maid.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, -1, 3, false, false)); // 虚弱IV
            }
        } else {
            if (state.foodLowBuffActive) {
                state.foodLowBuffActive = false;
                maid.removeEffect(MobEffects.HUNGER);
                maid.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                maid.removeEffect(MobEffects.WEAKNESS);
            }
        }

        // ── Buff 8: 前三项全超高 → 伤害抗性IV + 红色台词 ──
        int allHighThreshold = ModConfig.CONFIG.allHighBuffThreshold.get();
        if (ModConfig.CONFIG.allHighBuffEnabled.get()
                && heart >= allHighThreshold
                && sleep >= allHighThreshold
                && food >= allHighThreshold) {
            // Resistance and the speech fire only when all three stats first reach the threshold
            // together. They fire again only after the condition has lapsed.
            if (!state.allHighBuffActive) {
                state.allHighBuffActive = true;
                maid.addEffect(new MobEffectInstance(
                        MobEffects.DAMAGE_RESISTANCE, -1, 3, false, false)); // 伤害抗性IV

                // 发送红色台词（冷却 6000 ticks = 5分钟）
                if (state.allHighBuffSpeechCooldownEnd < 0 || currentTick >= state.allHighBuffSpeechCooldownEnd) {
                    // The 6000-tick (5 min) cooldown limits only the speech. Resistance is still
                    // applied while the speech is on cooldown.
                    state.allHighBuffSpeechCooldownEnd = currentTick + 6000L;

                    String msg = ALL_HIGH_BUFF_MESSAGES[RANDOM.nextInt(ALL_HIGH_BUFF_MESSAGES.length)];
                    showRedChatBubble(maid, msg);
                    broadcastMessage(maid, Component.literal(msg));

                }
            }
        } else {
            // 全属性不再同时超高，移除抗性，下次全超高时再次触发
            if (state.allHighBuffActive) {
                // Clearing the flag lets the next time all three stats reach the threshold apply
                // resistance again.
                state.allHighBuffActive = false;
                maid.removeEffect(MobEffects.DAMAGE_RESISTANCE);

            }
        }
    }
}
