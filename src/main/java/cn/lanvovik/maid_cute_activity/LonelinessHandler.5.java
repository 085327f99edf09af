package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

// Logic for the maid's loneliness-driven behaviours: cleanup animation, gohei dancing,
// being trapped by hazards, and asking the owner for food.
@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    // ================================================================
    //  常量
    // ================================================================

    private static final java.util.Random RANDOM = new java.util.Random();

    /**
     * Must hold at least one entry, because the dance picks an index with RANDOM.nextInt(length),
     * which throws on an empty array.
     */
    private static final String[] GOHEI_DANCE_MESSAGES = {
            "给主人跳舞啦~",
            "主人，快看我快看我~",
    };

    // ================================================================
    //  打扫动画（cleanwb）
    // ================================================================
    private static void tryTriggerCleanwbEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // 检查是否有其他事件/状态正在占用动画
        if (SlapHandler.isSlapActive(maid)) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        // 跳舞期间不触发
        if (state.goheiDanceEndTick >= 0) return;
        // Every guard here only returns, so cheap state checks run before the random roll. Request
        // types 5 and 6 are not excluded here, unlike in the ask-food trigger.
        if (state.jijijiTrapped) return;
        if (maid.isSleeping()) return; // 睡觉时不触发任何新事件
        double probability = ModConfig.CONFIG.cleanwbProbability.get();
        if (probability <= 0) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;
        if (state.chokeEventActive) return;
        if (state.askFoodPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (state.fearBaotouAnimEndTick >= 0L) return;
        if (state.kunAnimEndTick >= 0L) return;
        if (state.tailBitePhase > 0) return;
        if (state.activeRequestType == 1) return;
        if (state.activeRequestType == 2) return;
        if (state.activeRequestType == 3) return;
        if (state.activeRequestType == 4) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return; // maidsit模式期间不触发
        if (maid.isInWater()) return; // 进水后不触发
        if (state.snackCabinetPhase > 0) return; // 零食柜进行中
        if (state.goToBedPhase > 0) return; // 去床睡觉进行中
        if (state.cleanwbAnimEndTick >= 0L) return; // 另一个cleanwb正在进行
        // A cooldown of -1 means none has been set yet. Tick 0 is a valid end tick, which is why
        // the sentinel is negative.
        if (state.cleanwbCooldownEnd >= 0 && gameTime < state.cleanwbCooldownEnd) return;

        // The roll happens only after every gate passes, so the configured probability is a chance
        // per eligible call. For example, 0.01 fires about once per 100 eligible calls.
        if (RANDOM.nextDouble() >= probability) return;

        // 触发：立即取消会被打断的进行中事件
        cancelSleepHungerSadEvents(maid);

        // 设置冷却和动画持续时间（7秒 = 140 ticks）
        int cooldownTicks = ModConfig.CONFIG.cleanwbCooldownSeconds.get() * 20;
        // The cooldown counts from trigger time, not from the end of the animation. For example,
        // 60 seconds gives 1200 ticks, so the next cleanwb can start 1060 ticks after this one
        // finishes.
        state.cleanwbCooldownEnd = gameTime + cooldownTicks;
        state.cleanwbAnimEndTick = gameTime + 140L; // 7秒

        // 播放动画
        if (maid.animationId != 120) {
            // The id is rewritten and broadcast only when it differs, so repeated calls do not
            // resend the packet to nearby clients.
            maid.animationId = 120;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 120));
        }
    }

    /**
     * 管理cleanwb动画持续时间。
     */
    private static void manageCleanwbAnimation(EntityMaid maid, LonelinessState state, long gameTime) {
        // These early returns leave cleanwbAnimEndTick untouched, so the window keeps counting
        // while paused. If it expires meanwhile, the next unblocked call ends it instead of
        // replaying it.
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;
        // 跳舞期间不播放cleanwb
        if (state.goheiDanceEndTick >= 0) return;
        if (state.jijijiTrapped) return;
        if (state.cleanwbAnimEndTick < 0) return;
        // askFood、零食柜、去床睡觉期间，取消cleanwb动画
        if (state.askFoodPhase > 0 || state.snackCabinetPhase > 0
                || state.goToBedPhase > 0) {
            // The animation id is reset only if it is still 120, so an animation another handler
            // has already switched to is left alone.
            state.cleanwbAnimEndTick = -1L;
            if (maid.animationId == 120) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
            return;
        }

        if (gameTime >= state.cleanwbAnimEndTick) {
            // 动画结束
            state.cleanwbAnimEndTick = -1L;
            if (maid.animationId == 120) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
        } else {
            // 维持动画
            if (maid.animationId != 120) {
                maid.animationId = 120;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 120));
            }
        }
    }

    // ================================================================
    //  给主人跳舞（御币舞）
    // ================================================================

    private static void tryTriggerGoheiDanceEvent(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        double probability = ModConfig.CONFIG.goheiDanceProbability.get();
        if (probability <= 0) return;
        if (SlapHandler.isSlapActive(maid)) return;
        if (LostStateHandler.isLowHpActive(maid)) return; // 低血事件期间不跳舞
        if (RaomingHandler.isRaomingActive(maid)) return;
        if (state.jijijiTrapped) return;
        if (state.goheiDanceEndTick >= 0) return; // 已经在跳舞
        if (state.goheiDanceCooldownEnd >= 0 && gameTime < state.goheiDanceCooldownEnd) return;

        // 状态检查
        if (maid.isMaidInSittingPose()) return;     // sitdown
        if (maid.isSleeping()) return;              // 睡觉
        if (maid.isVisuallySwimming()) return;      // 游泳
        if (maid.isInWater()) return;               // 水里
        if (maid.isPassenger()) return;             // 坐船/坐骑

        // 其他事件不能处于活跃中
        if (otherEventsActiveForGoheiDance(state)) return;

        // 心情高于特定值
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // With no stats recorded, the maid counts as heart 50.
        int heart = stats != null ? stats.heart : 50;
        int heartThreshold = ModConfig.CONFIG.goheiDanceHeartThreshold.get();
        // Strictly above: a heart equal to the threshold does not qualify.
        if (heart <= heartThreshold) return;

        // 距主人范围内
        double range = ModConfig.CONFIG.goheiDanceOwnerRange.get();
        // Squared distances avoid a square root. For example, a range of 8 blocks allows distSq up
        // to 64.
        double distSq = maid.distanceToSqr(owner);
        if (distSq > range * range) return;

        // 概率检查
        if (RANDOM.nextDouble() >= probability) return;

        // 持续时间与冷却
        int durationSeconds = ModConfig.CONFIG.goheiDanceDurationSeconds.get();
        // Seconds times 20 ticks. For example, 10 seconds ends the dance 200 ticks after it
        // starts.
        int durationTicks = durationSeconds * 20;
        int cooldownTicks = ModConfig.CONFIG.goheiDanceCooldownSeconds.get() * 20;

        // 保存速度
        state.savedSpeedForGoheiDance = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);

        // 记录状态
        state.goheiDanceEndTick = gameTime + durationTicks;
        // Both the end and the cooldown are measured from the start. A cooldown shorter than the
        // dance therefore adds nothing, since the goheiDanceEndTick guard already blocks a
        // retrigger.
        state.goheiDanceCooldownEnd = gameTime + cooldownTicks;
        state.goheiDanceMessageIndex = RANDOM.nextInt(GOHEI_DANCE_MESSAGES.length);
        // 显示跳舞消息
        String rawText = GOHEI_DANCE_MESSAGES[state.goheiDanceMessageIndex];
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        // 播放跳舞动画
        if (maid.animationId != 137) {
            maid.animationId = 137;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 137));
        }
    }

    /**
     * 管理给主人跳舞事件。
     * 如果状态改变则中断。
     */
    private static void manageGoheiDanceEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // -1 marks that no dance is in progress.
        if (state.goheiDanceEndTick < 0) return;

        // 检查中断条件
        if (maid.isMaidInSittingPose() || maid.isSleeping() || maid.isVisuallySwimming()
                || maid.isInWater() || maid.isPassenger()) {
            // 状态发生变化。立即中断
            interruptGoheiDance(maid, state);
            return;
        }

        // 检查持续时间
        if (gameTime >= state.goheiDanceEndTick) {
            // 时间到。正常结束
            interruptGoheiDance(maid, state);
            return;
        }

        // 维持动画（可能动画被其他原因重置了）
        if (maid.animationId != 137) {
            maid.animationId = 137;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 137));
        }

        // 速度被清零时恢复为保存的速度
        if (maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) < 0.01) {
            // Something else may zero the base speed during the dance. Any value below 0.01 is
            // treated as zeroed and replaced with the speed saved at the start.
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeedForGoheiDance);
        }
    }

    private static void interruptGoheiDance(EntityMaid maid, LonelinessState state) {
        state.goheiDanceEndTick = -1L;

        // 恢复速度
        if (state.savedSpeedForGoheiDance > 0 && maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) < 0.01) {
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeedForGoheiDance);
        }

        // 恢复动画
        if (maid.animationId == 137) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    /**
     * 检查是否有阻止跳舞的其他事件处于活跃中。
     */
    private static boolean otherEventsActiveForGoheiDance(LonelinessState state) {
        // Any nonzero request type blocks the dance, a wider check than the numbered request types
        // tested in the other triggers.
        return state.activeRequestType != 0
                || state.selfReliancePhase > 0
                || state.cleanwbAnimEndTick >= 0L
                || state.thunderComfortPhase > 0
                || state.thunderComfortLookingForBed
                || state.fearBaotouAnimEndTick >= 0L
                || state.sadEventAnimEndTick >= 0L
                || state.kunAnimEndTick >= 0L
                || state.tailBitePhase > 0
                || state.sleepRequestEndTick >= 0L
                || state.hungerRequestEndTick >= 0L
                || state.askFoodPhase > 0
                || state.snackCabinetPhase > 0
                || state.goToBedPhase > 0
                || state.chokeEventActive
                || state.escapeEventPhase > 0
                || state.selfEatActive;
    }

    // ================================
    //  被困判定
    // ================================

    private static boolean isMaidTrapped(EntityMaid maid) {
        // The checks are ordered so that sleep, air below and water all take precedence over lava.
        // A maid above air or touching water is never reported as trapped.
        if (!maid.isTame()) return false;
        if (!ModConfig.CONFIG.jijijiEventEnabled.get()) return false;
        if (maid.isSleeping()) return false; // 睡觉中排除
        Level level = maid.level();
        BlockPos pos = maid.blockPosition();

        // 脚下是空气时不算被困
        BlockState belowState = level.getBlockState(pos.below());
        // Air directly below means she is not standing on anything and is not stuck.
        if (belowState.isAir()) return false;

        // 在水中或脚下/所在位置有水时不算被困
        if (maid.isInWater()) return false;
        if (belowState.getFluidState().is(FluidTags.WATER)) return false;
        BlockState thisState = level.getBlockState(pos);
        if (thisState.getFluidState().is(FluidTags.WATER)) return false;

        // 在岩浆里面时被困
        if (maid.isInLava()) return true;
        BlockState currentState = level.getBlockState(pos);
        if (currentState.getFluidState().is(FluidTags.LAVA)) return true;

        // 统计周围八格中的危险方块
        int dangerousCount = 0;
        // Only the eight neighbours on the feet layer are tested, diagonals included. Blocks above
        // and below her own position are not.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos neighbor = pos.offset(dx, 0, dz);
                if (isDangerousBlock(level, neighbor)) {
                    dangerousCount++;
                }
            }
        }

        // 只有八格都危险时才算被困
        return dangerousCount >= 8;
    }

    private static boolean isDangerousBlock(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);

        // Water in a neighbour always makes it harmless, even over a drop, and it is checked
        // before lava.
        if (state.getFluidState().is(FluidTags.WATER)) return false;
        if (state.getFluidState().is(FluidTags.LAVA)) return true;

        // 危险方块
        if (state.is(Blocks.FIRE)) return true;
        if (state.is(Blocks.MAGMA_BLOCK)) return true;
        if (state.is(Blocks.CACTUS)) return true;
        if (state.is(Blocks.SWEET_BERRY_BUSH)) return true;
        if (state.is(Blocks.WITHER_ROSE)) return true;
        if (state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)) return true;

        // 非实心方块：检查下方是否为悬崖
        if (!state.isSolid() || state.isAir()) {
            // 下方连续4格以上非实心则视为悬崖
            int airCount = 0;
            // Counts consecutive non-solid blocks under the neighbour, stopping at the first solid
            // one and looking at most five deep. For example, three non-solid blocks and then
            // stone gives 3, which is not a cliff, while four in a row is.
            BlockPos checkPos = pos.below();
            for (int i = 0; i < 5; i++) {
                BlockState checkState = level.getBlockState(checkPos);
                if (checkState.isAir() || !checkState.isSolid()) {
                    airCount++;
                    checkPos = checkPos.below();
                } else {
                    break;
                }
            }
            if (airCount >= 4) return true;

            // 正下方是岩浆也算危险
            BlockPos firstAirBelow = pos.below();
            // A non-solid neighbour with shallow ground below is still dangerous when the block
            // right under it holds lava.
            BlockState firstBelowState = level.getBlockState(firstAirBelow);
            if (firstBelowState.getFluidState().is(FluidTags.LAVA)) return true;

            return false;
        }

        // A solid block that is not in the list above is harmless, so being walled in by ordinary
        // solid blocks does not count toward the eight.
        return false;
    }

    // ================================
    //  被困事件
    // ================================

    private static void tryTriggerJijijiEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (!ModConfig.CONFIG.jijijiEventEnabled.get()) return;
        if (!maid.isTame()) return;

        // 雷雨安抚期间不检测
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;

        boolean trapped = isMaidTrapped(maid);

        // Acts only on the transitions into and out of the trapped state. Keeping the animation
        // and messages going is left to manageJijijiEvent.
        if (trapped && !state.jijijiTrapped) {
            // 被困状态开始，取消打扫动画
            if (state.cleanwbAnimEndTick >= 0) {
                // Only the end tick is cleared here. The 138 written below still replaces a 120
                // animation because its id differs.
                state.cleanwbAnimEndTick = -1L;
            }
            state.jijijiTrapped = true;
            // Resetting to -1 makes the next manage call send a message at once.
            state.jijijiLastMessageTick = -1L;

            // 播放被困动画
            if (maid.animationId != 138) {
                maid.animationId = 138;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 138));
            }
        } else if (!trapped && state.jijijiTrapped) {
            // 脱离被困状态
            interruptJijiji(maid, state);
        }
    }

    /**
     * 管理当前被困状态。
     */
    private static void manageJijijiEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (!state.jijijiTrapped) return;

        // 检查女仆是否仍然存活
        if (!maid.isAlive()) {
            interruptJijiji(maid, state);
            return;
        }

        // 维持被困动画
        if (maid.animationId != 138) {
            maid.animationId = 138;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 138));
        }

        // 隔一段时间发送一次被困消息
        long msgInterval = 30 * 20L; // 30秒
        // One message every 600 ticks (30 seconds) while trapped, with the first one sent on the
        // first call after trapping.
        if (state.jijijiLastMessageTick < 0 || gameTime - state.jijijiLastMessageTick >= msgInterval) {
            String rawText = JIJIJI_MESSAGES[RANDOM.nextInt(JIJIJI_MESSAGES.length)];
            showPinkChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));
            state.jijijiLastMessageTick = gameTime;
        }
    }

    private static void interruptJijiji(EntityMaid maid, LonelinessState state) {
        state.jijijiTrapped = false;
        state.jijijiLastMessageTick = -1L;
        // Only an animation still at 138 is reset, so one set by another handler in the meantime
        // is kept.
        if (maid.animationId == 138) {
            // maidsit模式期间播放sitdown动画（102）而非idle动画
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
     * 被困状态是否活跃。
     */
    private static boolean isJijijiActive(LonelinessState state) {
        // A null state counts as not trapped.
        return state != null && state.jijijiTrapped;
    }

    /**
     * 从另一名女仆处随机拿取一份食物。
     */
    private static boolean tryTakeFoodFromMaid(EntityMaid maid, EntityMaid target) {
        // 寻找食物：目标女仆手持物品 + 背包
        List<InteractionHand> handFoods = new ArrayList<>();
        CombinedInvWrapper targetBackpack = target.getAvailableBackpackInv();
        List<Integer> backpackFoodSlots = new ArrayList<>();

        // 检查手持物品
        if (!target.isUsingItem()) {
            // Hands are skipped while the target is using an item, so a stack she is currently
            // using is never taken.
            for (InteractionHand hand : new InteractionHand[]{InteractionHand.MAIN_HAND, InteractionHand.OFF_HAND}) {
                ItemStack stack = target.getItemInHand(hand);
                if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                    handFoods.add(hand);
                }
            }
        }

        // 检查背包
        for (int i = 0; i < targetBackpack.getSlots(); i++) {
            ItemStack stack = targetBackpack.getStackInSlot(i);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                backpackFoodSlots.add(i);
            }
        }

        // 合并所有食物来源
        int total = handFoods.size() + backpackFoodSlots.size();
        // With no food in either source, nothing is taken and the caller gets false.
        if (total == 0) return false;

        // 随机选择食物
        int pick = RANDOM.nextInt(total);
        // One index over both lists makes every food stack equally likely. For example, with one
        // hand stack and three slots, pick 0 takes the hand and pick 2 takes the second listed
        // slot.
        ItemStack taken;
        if (pick < handFoods.size()) {
            // 从目标女仆手上拿
            InteractionHand hand = handFoods.get(pick);
            // The stack is copied before the hand is emptied, and the whole stack moves, not a
            // single item.
            taken = target.getItemInHand(hand).copy();
            target.setItemInHand(hand, ItemStack.EMPTY);
        } else {
            // 从目标女仆背包拿
            int slot = backpackFoodSlots.get(pick - handFoods.size());
            // Simulate is false, so the full slot count is removed from the target here.
            taken = targetBackpack.extractItem(slot, targetBackpack.getStackInSlot(slot).getCount(), false);
        }

        if (taken.isEmpty()) return false;

        // 放到女仆的背包中
        CombinedInvWrapper ownBackpack = maid.getAvailableBackpackInv();
        // insertItem returns what did not fit, so each slot receives only the remainder left by
        // earlier slots.
        ItemStack toInsert = taken.copy();
        for (int i = 0; i < ownBackpack.getSlots(); i++) {
            toInsert = ownBackpack.insertItem(i, toInsert, false);
            if (toInsert.isEmpty()) break;
        }

        // 背包放不下的部分掉落在地上
        if (!toInsert.isEmpty()) {
            // Leftovers drop half a block above the maid's feet rather than being lost.
            ItemEntity itemEntity = new ItemEntity(maid.level(),
                    maid.getX(), maid.getY() + 0.5, maid.getZ(), toInsert);
            maid.level().addFreshEntity(itemEntity);
        }

        // Returns true once food has left the target, even if some of it ended up on the ground.
        return true;
    }

    // ================================
    //  向主人讨要食物事件
    // ================================

    private static void tryTriggerAskFoodEvent(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        // 睡觉不触发
        if (maid.isSleeping()) return;
        if (LostStateHandler.isLowHpActive(maid)) return; // 低血期间不触发
        if (RaomingHandler.isRaomingActive(maid)) return;
        // 非空闲任务时不触发
        if (!(maid.getTask() instanceof TaskIdle)) return;
        // 被困期间不触发
        if (state.jijijiTrapped) return;
        // 跳舞期间不触发
        if (state.goheiDanceEndTick >= 0) return;
        double probability = ModConfig.CONFIG.askFoodProbability.get();
        if (probability <= 0) return;
        if (state.askFoodPhase > 0) return;
        if (state.askFoodCooldownEnd >= 0 && gameTime < state.askFoodCooldownEnd) return;

        // 其他事件不能处于活跃中
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;
        if (state.chokeEventActive) return;
        if (state.cleanwbAnimEndTick >= 0L) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (state.fearBaotouAnimEndTick >= 0L) return;
        if (state.sadEventAnimEndTick >= 0L) return;
        if (state.activeRequestType == 5) return;
        if (state.activeRequestType == 6) return;
        if (state.kunAnimEndTick >= 0L) return;
        if (state.tailBitePhase > 0) return;
        if (state.activeRequestType == 1) return;
        if (state.activeRequestType == 2) return;
        if (state.activeRequestType == 3) return;
        if (state.activeRequestType == 4) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return; // maidsit模式期间不触发
        if (maid.isInWater()) return;
        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return; // 去床睡觉进行中

        // 饱食度须在配置范围内
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        int food = stats != null ? stats.food : 50;
        int minFood = ModConfig.CONFIG.askFoodMinFoodLevel.get();
        int maxFood = ModConfig.CONFIG.askFoodMaxFoodLevel.get();
        // Both bounds are inclusive. For example, with 20 and 60, food levels 20 and 60 qualify
        // but 19 does not. Missing stats count as 50 for both food and heart.
        if (food < minFood || food > maxFood) return;

        // 心情高于阈值
        int heart = stats != null ? stats.heart : 50;
        int heartThreshold = ModConfig.CONFIG.askFoodHeartThreshold.get();
        if (heart <= heartThreshold) return;

        // 主人在范围内
        double range = ModConfig.CONFIG.askFoodRange.get();
        double distSq = maid.distanceToSqr(owner);
        if (distSq > range * range) return;

        // 概率检查
        if (RANDOM.nextDouble() >= probability) return;

        // 记录冷却
        int cooldownTicks = ModConfig.CONFIG.askFoodCooldownSeconds.get() * 20;
        // The cooldown starts at trigger time, so it runs even if the walk or the begging is cut
        // short.
        state.askFoodCooldownEnd = gameTime + cooldownTicks;
        state.askFoodOwnerUUID = owner.getUUID();

        // 保存工作模式并切换为空闲
        saveWorkModeAndSwitchToIdle(maid, state);

        // 是否处于坐姿
        boolean isSitting = maid.isMaidInSittingPose();

        // A sitting maid skips the walk (phase 1) and starts begging (phase 2) at once.
        if (!isSitting) {
            // 走向主人
            state.askFoodPhase = 1;
            // 0.6 is the navigation speed modifier for the walk, not the attribute value.
            maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
        } else {
            // 坐着时直接开始讨食
            state.askFoodPhase = 2;
            maid.getNavigation().stop();
            // 讨食持续时间
            int begDurationTicks = ModConfig.CONFIG.askFoodBegDurationSeconds.get() * 20;
            state.askFoodEndTick = gameTime + begDurationTicks;
            // 保存速度并停止移动
            state.askFoodSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
            // The base speed is recorded before being zeroed. After this line the original value
            // exists only in askFoodSavedSpeed.
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
            // 进入乞求状态
            maid.setBegging(true);
        }
    }

}
