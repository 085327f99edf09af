package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.api.task.meal.IMaidMeal;
import com.github.tartaricacid.touhoulittlemaid.api.task.meal.MaidMealType;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskAttack;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.entity.task.meal.MaidMealManager;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {
    private static final Random RANDOM = new Random();

    /**
     * 按女仆 UUID 存储的孤独状态。
     */
    private static final Map<UUID, LonelinessState> STATES = new HashMap<>();

    /**
     * 供其他 Handler 调用：如果女仆正处于请求类型 5/6 的事件或悲伤动画中，
     * 立即终止该事件并恢复动画。
     *
     * @return true 如果确实取消了一个事件
     */
    public static boolean cancelSleepHungerSadEvents(EntityMaid maid) {
        // No state means no event was ever started for this maid, so there is nothing to cancel.
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null) return false;

        boolean cancelled = false;

        // Types 5 and 6 are the ones whose ranges come from sleepRequestRange and hungerEventRange
        // in getRequestDetectionRange.
        if (state.activeRequestType == 5 || state.activeRequestType == 6) {
            cancelActiveRequest(maid, state);
            cancelled = true;
        }

        // An end tick of -1 means no sad animation is running. Any value of 0 or more means one
        // is.
        if (state.sadEventAnimEndTick >= 0L) {
            state.sadEventAnimEndTick = -1L;
            // The animation is reset only while the id is still 114. An animation started since by
            // something else is not overwritten. The end tick is cleared either way.
            if (maid.animationId == 114) {
                // 蹲坐中则回到蹲坐动画，否则回到站立
                if (MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 102;
                } else {
                    maid.animationId = 0;
                }
                // Updating the record time and sending the packet makes nearby clients switch to
                // the restored animation.
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
            cancelled = true;
        }

        return cancelled;
    }

    /**
     * True while any event tracked in this state is running. An end tick of 0 or more, a phase
     * above 0, or a set flag each count.
     */
    private static boolean hasConflictingInClassEvent(LonelinessState state) {
        return state.cleanwbAnimEndTick >= 0L
                || state.goheiDanceEndTick >= 0L
                || state.jijijiTrapped
                || state.chokeEventActive
                || state.kunAnimEndTick >= 0L
                || state.tailBitePhase > 0
                || state.askFoodPhase > 0
                || state.snackCabinetPhase > 0
                || state.goToBedPhase > 0
                || state.selfEatActive
                || state.selfReliancePhase > 0
                || state.fearBaotouAnimEndTick >= 0L
                || state.escapeEventPhase > 0
                || state.thunderComfortPhase > 0 || state.thunderComfortLookingForBed
                || state.overeatingEventActive
                || state.baotouAnimEndTick >= 0L
                || state.hitBaotouAnimEndTick >= 0L
                || state.yaowbAnimEndTick >= 0L
                || state.hiGreetEndTick >= 0L
                || state.guduAnimEndTick >= 0L;
    }

    /**
     * The sit check is keyed by UUID; the others take the maid.
     */
    private static boolean hasConflictingExternalEvent(EntityMaid maid) {
        return SlapHandler.isSlapActive(maid)
                || WbhurtHandler.isWbhurtActive(maid)
                || NightRaidHandler.isNightRaidActive(maid)
                || PullearHandler.isPullearActive(maid)
                || CompanionHandler.isCompanionActive(maid)
                || SleepWithYouHandler.isSleepWithYouActive(maid)
                || FleeHandler.isFleeActive(maid)
                || EscapeAttackHandler.isEscapeAttackActive(maid)
                || HangMaidHandler.isHangActive(maid)
                || HangTypeHandler.isHangTypeActive(maid)
                || MercyHandler.isMercyActive(maid)
                || MaidBellHandler.isBeggingActive(maid)
                || MaidBellHandler.isLostBellActive(maid)
                || MaidBellHandler.isPullbackActive(maid)
                || BegFoodHandler.isBegFoodActive(maid)
                || EatTogetherHandler.isEatTogetherActive(maid)
                || ComfortOwnerHandler.isComfortOwnerActive(maid)
                || LeashHandler.isLeashActive(maid)
                || MoreExpressionHandler.isMoreExpressionActive(maid)
                || AfraidWeaponHandler.isAfraidWeaponActive(maid)
                || LaowuPoseHandler.isPoseActive(maid)
                || FlattenHandler.isFlattenActive(maid)
                || MoreDanceHandler.isDanceActive(maid)
                || FoodGuardHandler.isGuardEventActive(maid)
                || TailPullInteractionHandler.isInteractionActive(maid)
                || HoldHandHandler.isHoldHandActive(maid)
                || BrushRequestHandler.isBrushRequestActive(maid)
                || GiftHandler.isGiftActive(maid)
                || MaidsitHandler.isInMaidsit(maid.getUUID());
    }

    /**
     * 获取指定请求类型在配置中的检测范围
     */
    private static double getRequestDetectionRange(int requestType) {
        return switch (requestType) {
            case 1 -> ModConfig.CONFIG.maidRequestPetHeadRange.get();
            case 2 -> ModConfig.CONFIG.maidRequestHugRange.get();
            case 3 -> ModConfig.CONFIG.maidRequestTailBrushRange.get();
            case 4 -> ModConfig.CONFIG.maidShowOffRange.get();
            case 5 -> ModConfig.CONFIG.sleepRequestRange.get();
            case 6 -> ModConfig.CONFIG.hungerEventRange.get();
            // Unknown request types get range 0.
            default -> 0.0;
        };
    }

    public static void triggerOvereatingCheck(EntityMaid maid) {
        if (!(Boolean) ModConfig.CONFIG.overeatingDeathEnabled.get()) return;
        if (maid.level().isClientSide()) return;
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        int food = stats.food;
        int threshold = (Integer) ModConfig.CONFIG.overeatingDeathFoodThreshold.get();
        // The threshold is inclusive: with a threshold of 100, food 100 triggers. The flag is only
        // set here and never cleared by this method.
        if (food >= threshold) {
            UUID maidId = maid.getUUID();
            ServerLevel serverLevel = (ServerLevel) maid.level();
            long gameTime = serverLevel.getGameTime();
            // A state created here starts with lastSeenOwnerTick at the current game time, so a
            // new entry counts from now rather than from tick 0. The same seeding is used wherever
            // a state is created lazily.
            LonelinessState state = STATES.computeIfAbsent(maidId, k -> {
                LonelinessState s = new LonelinessState();
                s.lastSeenOwnerTick = gameTime;
                return s;
            });
            state.overeatingEventActive = true;
        }
    }

    // ═══ 野生女仆主动攻击（10 格扫描） ═══

    private static void scanWildMaidCombatTarget(EntityMaid maid, LonelinessState state, long gameTime) {
        // A tamed maid returns before any cleanup. A target locked while wild is released by
        // manageWildMaidCombat instead.
        if (maid.isTame()) return;
        if (!(Boolean) ModConfig.CONFIG.wildMaidFunEnabled.get()) return;
        // 已有锁定目标 → 跳过扫描
        if (state.wildMaidTargetUUID != null) {
            Entity target = ((ServerLevel) maid.level()).getEntity(state.wildMaidTargetUUID);
            // A target that is no longer living or alive falls through to restore the task and
            // pick a new target in the same call.
            if (target instanceof LivingEntity && target.isAlive()) return; // 仍在追踪
            // 目标已消失 → 恢复原任务
            restoreWildMaidAttackMode(maid, state);
            state.wildMaidTargetUUID = null;
        }
        // 扫描附近10格内最近的未驯服女仆
        EntityMaid target = findNearestWildMaid(maid, 10.0);
        if (target != null) {
            state.wildMaidTargetUUID = target.getUUID();
            enterWildMaidAttackMode(maid, state);
        }
    }

    /**
     * 追击并攻击锁定的目标，目标消失、超出追踪距离或女仆被驯服时结束
     */
    private static void manageWildMaidCombat(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.wildMaidTargetUUID == null) return;
        // 女仆被驯服 → 中断战斗
        if (maid.isTame()) {
            restoreWildMaidAttackMode(maid, state);
            state.wildMaidTargetUUID = null;
            state.wildMaidLastAttackTick = -1L;
            return;
        }
        // 掐脖子事件进行中则暂停
        if (state.chokeEventActive) return;
        // 睡眠中暂停战斗
        if (maid.isSleeping()) return;
        // The lookup by UUID only finds entities in this level, so a target that changed dimension
        // is treated as gone.
        Entity target = ((ServerLevel) maid.level()).getEntity(state.wildMaidTargetUUID);
        if (target instanceof LivingEntity livingTarget && livingTarget.isAlive()) {
            // 距离检查：超过最大追踪距离 → 放弃
            double maxChaseRange = (Double) ModConfig.CONFIG.wildMaidMaxChaseRange.get();
            // Distances are compared squared to avoid a square root. For example, a range of 16
            // gives 256.
            double maxChaseRangeSq = maxChaseRange * maxChaseRange;
            double distSq = maid.distanceToSqr(livingTarget);
            if (distSq > maxChaseRangeSq) {
                restoreWildMaidAttackMode(maid, state);
                state.wildMaidTargetUUID = null;
                state.wildMaidLastAttackTick = -1L;
                return;
            }
            // 坐下时停止寻路
            if (maid.isMaidInSittingPose()) {
                maid.getNavigation().stop();
                return;
            }
            // 9.0 is 3 squared, so chasing switches to attacking at 3 blocks.
            if (distSq > 9.0) {  // > 3 格：寻路追击
                maid.getNavigation().moveTo(livingTarget.getX(), livingTarget.getY(), livingTarget.getZ(), 0.6);
            } else {  // ≤ 3 格：攻击
                maid.getNavigation().stop();
                // 攻击冷却：1秒 = 20 tick
                if (state.wildMaidLastAttackTick < 0L || gameTime - state.wildMaidLastAttackTick >= 20L) {
                    float attackDamage = (float) maid.getAttributeValue(Attributes.ATTACK_DAMAGE);
                    // Damage is dealt directly from the maid's own attack attribute each cooldown,
                    // separate from any attack made by the task.
                    livingTarget.hurt(maid.damageSources().mobAttack(maid), attackDamage);
                    maid.swing(InteractionHand.MAIN_HAND);
                    state.wildMaidLastAttackTick = gameTime;
                }
                maid.getLookControl().setLookAt(livingTarget);
            }
        } else {
            // 目标已消失 → 恢复原任务
            restoreWildMaidAttackMode(maid, state);
            state.wildMaidTargetUUID = null;
            state.wildMaidLastAttackTick = -1L;
        }
    }

    private static EntityMaid findNearestWildMaid(EntityMaid self, double range) {
        double rangeSq = range * range;
        EntityMaid nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        // inflate gives a cube. The squared-distance check trims its corners down to a sphere of
        // the given radius.
        AABB searchArea = self.getBoundingBox().inflate(range);
        for (EntityMaid other : self.level().getEntitiesOfClass(EntityMaid.class, searchArea)) {
            if (other == self) continue;
            if (!other.isAlive() || other.isTame()) continue;  // 只攻击未驯服女仆
            double distSq = self.distanceToSqr(other);
            // The comparison is strict, so on equal distances the first maid found is kept.
            if (distSq <= rangeSq && distSq < nearestDistSq) {
                nearest = other;
                nearestDistSq = distSq;
            }
        }
        return nearest;
    }

    // ═══ 野生女仆反击 ═══

    private static void handleWildMaidRetaliation(EntityMaid maid, LivingDamageEvent.Pre event) {
        if (maid.isTame()) return;
        if (!(Boolean) ModConfig.CONFIG.wildMaidRetaliationEnabled.get()) return;
        Entity attacker = event.getSource().getEntity();
        // Damage with no source entity, from a non-living entity, or from the maid herself is
        // ignored.
        if (!(attacker instanceof LivingEntity livingAttacker) || attacker == maid) return;
        // 锁定攻击者并切换到攻击任务
        UUID maidId = maid.getUUID();
        long gameTime = maid.level().getGameTime();
        LonelinessState state = STATES.computeIfAbsent(maidId, k -> {
            LonelinessState s = new LonelinessState();
            s.lastSeenOwnerTick = gameTime;
            return s;
        });
        // The attacker replaces any target already locked.
        state.wildMaidTargetUUID = livingAttacker.getUUID();
        enterWildMaidAttackMode(maid, state);
    }

    // ═══ 野生女仆攻击模式辅助方法 ═══

    private static void enterWildMaidAttackMode(EntityMaid maid, LonelinessState state) {
        // 保存当前非战斗任务，攻击结束后恢复
        if (state.wildMaidSavedTask != null) return;
        IMaidTask currentTask = maid.getTask();
        // If the current task already counts as combat, nothing is saved and no task is switched.
        // A later restore then only clears the target.
        if (isCombatTask(currentTask)) return;
        state.wildMaidSavedTask = currentTask;
        // 切换到 Touhou Little Maid 的近战攻击任务
        TaskManager.findTask(TaskAttack.UID).ifPresent(maid::setTask);
        // 锁定已有目标
        if (state.wildMaidTargetUUID != null) {
            Entity target = ((ServerLevel) maid.level()).getEntity(state.wildMaidTargetUUID);
            if (target instanceof LivingEntity livingTarget) {
                maid.setTarget(livingTarget);
            }
        }
    }

    private static void restoreWildMaidAttackMode(EntityMaid maid, LonelinessState state) {
        if (state.wildMaidSavedTask != null) {
            maid.setTask(state.wildMaidSavedTask);
            state.wildMaidSavedTask = null;
        }
        // The target is cleared even when no task was saved.
        maid.setTarget(null);
    }

    private static void witnessPlayerAction(ServerLevel level, Player player, EntityMaid victim, double range) {
        AABB searchArea = victim.getBoundingBox().inflate(range);
        // Witnesses are tamed, alive maids other than the victim, inside the inflated box. There
        // is no further distance check, so box corners count.
        List<EntityMaid> nearbyTamedMaids = level.getEntitiesOfClass(
                EntityMaid.class, searchArea,
                m -> m != victim && m.isTame() && m.isAlive()
        );
        for (EntityMaid witness : nearbyTamedMaids) {
            // 目击的女仆好感 -2
            MaidStatsHandler.addHeart(witness, -2);
            // 随机台词：广播并显示红色气泡
            String rawText = WITNESS_KILL_MESSAGES[RANDOM.nextInt(WITNESS_KILL_MESSAGES.length)];
            broadcastMessage(witness, Component.literal(rawText));
            showRedChatBubble(witness, rawText);
        }
    }

    // ═══ 乱斗模式 ═══

    private static final Set<UUID> FIGHT_MODE_PLAYERS = new HashSet<>();

    /**
     * The set makes repeated enables harmless. Disabling a player that is not in the set does
     * nothing.
     */
    public static void enableFightMode(UUID playerUuid) {
        FIGHT_MODE_PLAYERS.add(playerUuid);
    }

    public static void disableFightMode(UUID playerUuid) {
        FIGHT_MODE_PLAYERS.remove(playerUuid);
    }

    private static void manageFightArenaCombat(EntityMaid maid, LonelinessState state, long gameTime) {
        // With no fight-mode player anywhere, arena state is cleared on every call.
        if (FIGHT_MODE_PLAYERS.isEmpty()) {
            state.fightArenaTargetUUID = null;
            state.fightArenaLastAttackTick = -1L;
            return;
        }
        if (!maid.isAlive()) return;
        boolean fightModeNearby = false;
        ServerLevel serverLevel = (ServerLevel) maid.level();
        for (UUID playerUuid : FIGHT_MODE_PLAYERS) {
            Entity entity = serverLevel.getEntity(playerUuid);
            // 4096 is 64 squared. One fight-mode player in this level within 64 blocks is enough.
            if (entity instanceof Player && maid.distanceToSqr(entity) <= 4096.0) {
                fightModeNearby = true;
                break;
            }
        }
        if (!fightModeNearby) {
            state.fightArenaTargetUUID = null;
            state.fightArenaLastAttackTick = -1L;
            return;
        }
        if (state.fightArenaTargetUUID != null) {
            Entity target = serverLevel.getEntity(state.fightArenaTargetUUID);
            // A stored target is kept only while it is still a maid, alive, and within 64 blocks.
            if (!(target instanceof EntityMaid) || !target.isAlive() || target.distanceToSqr(maid) > 4096.0) {
                state.fightArenaTargetUUID = null;
            }
        }
        if (state.fightArenaTargetUUID == null) {
            // Candidates include tamed maids and are picked at random. The box is a cube, so a
            // target picked from a corner is dropped by the 64-block check on the next call.
            List<EntityMaid> nearby = maid.level().getEntitiesOfClass(EntityMaid.class, maid.getBoundingBox().inflate(64.0));
            nearby.remove(maid);
            if (!nearby.isEmpty()) {
                state.fightArenaTargetUUID = nearby.get(RANDOM.nextInt(nearby.size())).getUUID();
            }
        }
        if (state.fightArenaTargetUUID == null) return;
        Entity target = serverLevel.getEntity(state.fightArenaTargetUUID);
        if (target instanceof LivingEntity livingTarget && livingTarget.isAlive()) {
            double distSq = maid.distanceToSqr(livingTarget);
            if (distSq > 9.0) {
                maid.getNavigation().moveTo(livingTarget.getX(), livingTarget.getY(), livingTarget.getZ(), 0.6);
            } else {
                maid.getNavigation().stop();
                if (state.fightArenaLastAttackTick < 0L || gameTime - state.fightArenaLastAttackTick >= 20L) {
                    float attackDamage = (float) maid.getAttributeValue(Attributes.ATTACK_DAMAGE);
                    livingTarget.hurt(maid.damageSources().mobAttack(maid), attackDamage);
                    maid.swing(InteractionHand.MAIN_HAND);
                    state.fightArenaLastAttackTick = gameTime;
                }
                maid.getLookControl().setLookAt(livingTarget);
            }
        } else {
            state.fightArenaTargetUUID = null;
            state.fightArenaLastAttackTick = -1L;
        }
    }

    // ═══ 附近无目标的怪物转而攻击野生女仆 ═══

    private static void makeNearbyMonstersTargetMaid(EntityMaid maid) {
        // The 16-block radius is fixed. Only hostile mobs with no living target are redirected, so
        // mobs already fighting something else are left alone. This runs on every call.
        if (!(Boolean) ModConfig.CONFIG.wildMaidMonsterTargetingEnabled.get()) return;
        if (maid.isTame()) return;
        double range = 16.0;
        AABB searchArea = maid.getBoundingBox().inflate(range);
        List<Mob> monsters = maid.level().getEntitiesOfClass(
                Mob.class,
                searchArea,
                mob -> mob instanceof Enemy
                        && mob.isAlive()
                        && (mob.getTarget() == null || !mob.getTarget().isAlive())
        );
        for (Mob monster : monsters) {
            monster.setTarget(maid);
        }
    }

    // ═══ 自主进食 ═══

    private static void manageSelfEatEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // Every exit clears selfEatActive, so the next start runs the one-time setup again.
        if (!(Boolean) ModConfig.CONFIG.selfEatEnabled.get()) {
            state.selfEatActive = false;
            return;
        }
        boolean selfRelianceActive = state.selfReliancePhase > 0;
        if (selfRelianceActive) {
            state.selfEatActive = false;
            return;
        }
        boolean thunderActive = state.thunderComfortPhase > 0 || state.thunderComfortLookingForBed;
        if (thunderActive) {
            state.selfEatActive = false;
            return;
        }
        if (!maid.isTame() || !maid.isAlive() || maid.isSleeping()) {
            state.selfEatActive = false;
            return;
        }

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // Missing stats count as food 50. The event then starts only if the trigger level is 50 or
        // more.
        int food = stats != null ? stats.food : 50;
        int triggerLevel = (Integer) ModConfig.CONFIG.selfEatTriggerFoodLevel.get();
        // Food at or below the trigger level keeps the event going. For example, a trigger of 20
        // means food 20 eats and food 21 stops.
        if (food > triggerLevel) {
            state.selfEatActive = false;
            return;
        }

        // Check if maid has work meal food
        if (!hasSelfEatFood(maid)) {
            state.selfEatActive = false;
            return;
        }

        // On the transition into the event only, other events are cancelled and the first meal is
        // due at once.
        if (!state.selfEatActive) {
            state.selfEatActive = true;
            cancelOtherEventsForSelfEat(maid, state);
            state.selfEatNextEatTick = gameTime; // eat immediately
        }

        // Eat at configured intervals
        if (!maid.isUsingItem() && gameTime >= state.selfEatNextEatTick) {
            forceWorkMealEat(maid, state);
            state.selfEatNextEatTick = gameTime + ((Integer) ModConfig.CONFIG.selfEatIntervalSeconds.get()).intValue() * 20L;
        }
    }

    /**
     * Check if the maid has work-meal food in her hands or backpack.
     */
    private static boolean hasSelfEatFood(EntityMaid maid) {
        for (InteractionHand hand : new InteractionHand[]{InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND}) {
            ItemStack stack = maid.getItemInHand(hand);
            // Edibility is tested as if the stack were in the main hand, whichever hand or slot
            // holds it.
            if (!stack.isEmpty() && isWorkMealEdible(maid, stack)) {
                return true;
            }
        }
        CombinedInvWrapper backpackInv = maid.getAvailableBackpackInv();
        for (int i = 0; i < backpackInv.getSlots(); i++) {
            ItemStack stack = backpackInv.getStackInSlot(i);
            if (!stack.isEmpty() && isWorkMealEdible(maid, stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the maid has any food in her hands or backpack (not just work-meal food).
     */
    private static boolean hasAnyFoodInHandsOrBackpack(EntityMaid maid) {
        for (InteractionHand hand : new InteractionHand[]{InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND}) {
            ItemStack stack = maid.getItemInHand(hand);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                return true;
            }
        }
        CombinedInvWrapper backpackInv = maid.getAvailableBackpackInv();
        for (int i = 0; i < backpackInv.getSlots(); i++) {
            ItemStack stack = backpackInv.getStackInSlot(i);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isWorkMealEdible(EntityMaid maid, ItemStack stack) {
        // True if any registered work meal accepts the stack.
        for (IMaidMeal meal : MaidMealManager.getMaidMeals(MaidMealType.WORK_MEAL)) {
            if (meal.canMaidEat(maid, stack, InteractionHand.MAIN_HAND)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Eat work-meal food from a hand; otherwise move one item from the backpack into a hand
     * (stashing the hand's previous item) and eat it.
     */
    private static void forceWorkMealEat(EntityMaid maid, LonelinessState state) {
        // Food already in a hand is eaten in place without moving any item.
        for (InteractionHand hand : new InteractionHand[]{InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND}) {
            ItemStack stack = maid.getItemInHand(hand);
            if (stack.isEmpty()) continue;
            for (IMaidMeal meal : MaidMealManager.getMaidMeals(MaidMealType.WORK_MEAL)) {
                if (meal.canMaidEat(maid, stack, hand)) {
                    meal.onMaidEat(maid, stack, hand);
                    return;
                }
            }
        }
        // An empty main hand is preferred, then an empty off hand. If both are full, the off hand
        // is used and its item is passed to memoryHandItemStack.
        InteractionHand targetHand;
        if (maid.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            targetHand = InteractionHand.MAIN_HAND;
        } else if (maid.getItemInHand(InteractionHand.OFF_HAND).isEmpty()) {
            targetHand = InteractionHand.OFF_HAND;
        } else {
            targetHand = InteractionHand.OFF_HAND;
        }
        CombinedInvWrapper backpackInv = maid.getAvailableBackpackInv();
        for (int i = 0; i < backpackInv.getSlots(); i++) {
            ItemStack stack = backpackInv.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            IMaidMeal edibleMeal = null;
            for (IMaidMeal meal : MaidMealManager.getMaidMeals(MaidMealType.WORK_MEAL)) {
                if (meal.canMaidEat(maid, stack, targetHand)) {
                    edibleMeal = meal;
                    break;
                }
            }
            if (edibleMeal == null) continue;
            // Only one item is taken from the slot. If extraction yields nothing, the next slot is
            // tried.
            ItemStack foodStack = backpackInv.extractItem(i, 1, false);
            if (foodStack.isEmpty()) continue;
            // The copy is taken before the hand is replaced, so the item passed on is the previous
            // one.
            ItemStack handStack = maid.getItemInHand(targetHand).copy();
            maid.setItemInHand(targetHand, foodStack);
            if (!handStack.isEmpty()) {
                maid.memoryHandItemStack(handStack);
            }
            edibleMeal.onMaidEat(maid, foodStack, targetHand);
            return;
        }
    }

}
