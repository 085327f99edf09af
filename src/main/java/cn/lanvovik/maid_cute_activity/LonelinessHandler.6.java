package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityMaidBed;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntitySnackCabinet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

/**
 * Drives several per-maid idle events (asking the owner for food, fetching a snack from a cabinet,
 * resting by a bed); each event keeps its phase and tick deadlines in the maid's LonelinessState.
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    private static final Random RANDOM = new Random();

    // ==================== 问吃的 ====================

    private static final String[] ASK_FOOD_MESSAGES = {
        "主人，你有吃的吗",
        "主人，你有蛋糕吗"
    };

    // ==================== 拿零食 ====================

    private static final String[] SNACK_CABINET_FOUND_MESSAGES = {
        "嘿嘿，找到零食啦～",
        "发现零食！"
    };

    private static final String[] SNACK_CABINET_EMPTY_MESSAGES = {
        "主人，这个柜子没有吃的\u053e\u2038\u053e",
        "放点吃的嘛～主人～"
    };

    // ==================== 应该睡觉 ====================

    private static final String[] GO_TO_BED_MESSAGES = {
        "休息一下",
        "好累，休息一下"
    };

    private static final String[] GO_TO_BED_NO_BED_MESSAGES = {
        "找不到床了...",
        "这里没有床..."
    };

    /**
     * One state per maid, keyed by the maid's UUID.
     */
    private static final Map<UUID, LonelinessState> STATES = new HashMap<>();

    /**
     * Phase 0 is idle, 1 is walking toward the owner, 2 is begging in place; any lost precondition
     * ends the event without the closing message.
     */
    private static void manageAskFoodEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.askFoodPhase == 0) return;

        if (state.askFoodOwnerUUID == null) {
            endAskFoodEvent(maid, state, false);
            return;
        }

        Player owner = maid.level().getPlayerByUUID(state.askFoodOwnerUUID);
        if (owner == null || !owner.isAlive()) {
            endAskFoodEvent(maid, state, false);
            return;
        }

        double askFoodDetectRange = ModConfig.CONFIG.askFoodRange.get();
        // Compares squared distances to avoid a square root; a range of 8 allows a squared
        // distance of up to 64.
        if (maid.distanceToSqr(owner) > askFoodDetectRange * askFoodDetectRange) {
            endAskFoodEvent(maid, state, false);
            return;
        }

        if (state.askFoodPhase == 1) {
            // 行走阶段：检查是否已在坐姿或距离足够近
            boolean isSitting = maid.isMaidInSittingPose();
            // A sitting maid cannot walk up, so begging starts at once whatever the distance.
            if (isSitting) {
                // 坐姿时立即进入乞讨
                maid.getNavigation().stop();
                state.askFoodPhase = 2;
                // Seconds become game ticks at 20 per second, so 10 seconds ends the begging 200
                // ticks from now.
                int begDurationTicks = ModConfig.CONFIG.askFoodBegDurationSeconds.get() * 20;
                state.askFoodEndTick = gameTime + begDurationTicks;
                // 禁止移动
                state.askFoodSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                maid.setBegging(true);
            } else {
                double distSq = maid.distanceToSqr(owner);
                // 4.0 is the square of 2, so begging starts within two blocks of the owner.
                if (distSq <= 4.0) {
                    maid.getNavigation().stop();
                    state.askFoodPhase = 2;
                    int begDurationTicks = ModConfig.CONFIG.askFoodBegDurationSeconds.get() * 20;
                    state.askFoodEndTick = gameTime + begDurationTicks;
                    // 禁止移动
                    state.askFoodSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
                    maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
                    maid.setBegging(true);
                } else {
                    // Re-issued every tick so the path follows the owner as they move.
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
                }
            }
            maid.getLookControl().setLookAt(owner);
        } else if (state.askFoodPhase == 2) {
            // 乞讨阶段
            if (gameTime >= state.askFoodEndTick) {
                endAskFoodEvent(maid, state, true);
                return;
            }
            maid.getNavigation().stop();
            // 持续锁定速度为 0
            if (maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) != 0) {
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);
            }
            maid.getLookControl().setLookAt(owner);
            maid.setBegging(true);

            // 每 5 秒说一次话
            if (state.askFoodLastTalkTick < 0 || gameTime - state.askFoodLastTalkTick >= 100) {
                state.askFoodLastTalkTick = gameTime;
                String rawText = ASK_FOOD_MESSAGES[RANDOM.nextInt(ASK_FOOD_MESSAGES.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }
    }

    /**
     * Resets every ask-food field to its idle value, with -1 meaning no tick recorded, so a later
     * trigger starts clean.
     */
    private static void endAskFoodEvent(EntityMaid maid, LonelinessState state, boolean showEndMessage) {
        state.askFoodPhase = 0;
        state.askFoodOwnerUUID = null;
        state.askFoodEndTick = -1;
        state.askFoodLastTalkTick = -1;
        maid.setBegging(false);
        maid.getNavigation().stop();
        // 恢复原始移动速度
        if (state.askFoodSavedSpeed > 0) {
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.askFoodSavedSpeed);
            state.askFoodSavedSpeed = 0;
        }
        restoreWorkMode(maid, state);

        if (showEndMessage) {
            showPinkChatBubble(maid, "原来主人也没吃的呀...");
            broadcastMessage(maid, Component.literal("原来主人也没吃的呀..."));
        }
    }

    /**
     * 外部中断：终止问吃的乞讨动作。
     */
    public static void cancelAskFoodEvent(EntityMaid maid) {
        // Does nothing for a maid without state or without an ask-food event in progress.
        LonelinessState state = STATES.get(maid.getUUID());
        if (state != null && state.askFoodPhase > 0) {
            endAskFoodEvent(maid, state, false);
        }
    }

    /**
     * Starts only when none of the maid's other events or requests is running and she is tame,
     * standing and out of water.
     */
    private static void tryTriggerSnackCabinetEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.jijijiTrapped) return;

        if (!maid.isTame())
            return;

        if (state.goheiDanceEndTick >= 0)
            return;

        double probability = ModConfig.CONFIG.snackCabinetProbability.get();
        if (probability <= 0)
            return;
        if (state.snackCabinetPhase > 0)
            return;
        // A cooldown end of -1 means no cooldown has been set yet.
        if (state.snackCabinetCooldownEnd >= 0 && gameTime < state.snackCabinetCooldownEnd)
            return;
        if (state.selfEatActive)
            return;
        if (state.selfReliancePhase > 0)
            return;
        if (maid.isMaidInSittingPose())
            return;
        if (maid.isInWater())
            return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID()))
            return;
        if (state.askFoodPhase > 0)
            return;
        if (state.chokeEventActive)
            return;
        if (state.cleanwbAnimEndTick >= 0)
            return;
        if (state.thunderComfortPhase > 0)
            return;
        if (state.thunderComfortLookingForBed)
            return;
        if (state.fearBaotouAnimEndTick >= 0)
            return;
        if (state.sadEventAnimEndTick >= 0)
            return;
        if (state.activeRequestType == 5)
            return;
        if (state.activeRequestType == 6)
            return;
        if (state.kunAnimEndTick >= 0)
            return;
        if (state.tailBitePhase > 0)
            return;
        if (state.activeRequestType == 1)
            return;
        if (state.activeRequestType == 2)
            return;
        if (state.activeRequestType == 3)
            return;
        if (state.activeRequestType == 4)
            return;
        if (state.goToBedPhase > 0)
            return; // 应该睡觉期间不触发拿零食

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        // A maid without stats is treated as having 50 food and 50 heart.
        int food = stats != null ? stats.food : 50;
        int heart = stats != null ? stats.heart : 50;
        double moodMin = ModConfig.CONFIG.snackCabinetMoodMin.get();
        int foodMax = ModConfig.CONFIG.snackCabinetFoodMax.get();
        // Needs heart of at least the mood minimum and food of no more than the configured
        // maximum.
        if (heart < moodMin || food > foodMax)
            return;

        double range = ModConfig.CONFIG.snackCabinetRange.get();
        BlockPos cabinetPos = findSnackCabinet(maid, range);
        if (cabinetPos == null)
            return;

        // 自力更生开启且未冷却时，饱食度低于阈值且身上没有食物则不触发
        if (ModConfig.CONFIG.selfRelianceEnabled.get()) {
            // While self-reliance is enabled and off cooldown, a maid below its food threshold who
            // carries no food does not get this event.
            if (state.selfRelianceCooldownEnd < 0 || gameTime >= state.selfRelianceCooldownEnd) {
                if (food < ModConfig.CONFIG.selfRelianceFoodThreshold.get()
                        && !hasAnyFoodInHandsOrBackpack(maid)) {
                    return;
                }
            }
        }

        // 女仆无法到达柜子时不触发
        if (!canMaidReachContainer(maid, cabinetPos)) {
            return;
        }

        // nextDouble lies in [0, 1), so a probability of 1 or more always passes and 0.25 passes
        // about one check in four.
        if (RANDOM.nextDouble() >= probability)
            return;

        // The cooldown starts when the event triggers, not when it ends.
        int cooldownTicks = ModConfig.CONFIG.snackCabinetCooldownSeconds.get() * 20;
        state.snackCabinetCooldownEnd = gameTime + cooldownTicks;
        saveWorkModeAndSwitchToIdle(maid, state);
        state.snackCabinetPhase = 1;
        state.snackCabinetTargetPos = cabinetPos;

        maid.getNavigation().stop();
        // Aims one block above the cabinet's block position, at its top face.
        maid.getNavigation().moveTo(
                cabinetPos.getX() + 0.5,
                cabinetPos.getY() + 1.0,
                cabinetPos.getZ() + 0.5,
                0.6);
    }

    private static BlockPos findSnackCabinet(EntityMaid maid, double range) {
        BlockPos maidPos = maid.blockPosition();
        // Scans a cube of side 2*ceil(range)+1 clipped to a sphere; range 5.5 gives intRange 6 and
        // 13*13*13 = 2197 positions. The first match in loop order is returned, which need not be
        // the nearest.
        int intRange = (int) Math.ceil(range);
        double rangeSq = range * range;

        for (int dx = -intRange; dx <= intRange; dx++) {
            for (int dy = -intRange; dy <= intRange; dy++) {
                for (int dz = -intRange; dz <= intRange; dz++) {
                    BlockPos checkPos = maidPos.offset(dx, dy, dz);
                    if (maidPos.distSqr(checkPos) > rangeSq)
                        continue;
                    BlockEntity be = maid.level().getBlockEntity(checkPos);
                    if (be instanceof TileEntitySnackCabinet) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }

    private static void manageSnackCabinetEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.snackCabinetPhase == 0)
            return;

        if (state.goheiDanceEndTick >= 0) {
            exitSnackCabinetEvent(maid, state);
            return;
        }

        if (maid.isInWater() || maid.isMaidInSittingPose() || MaidsitHandler.isInMaidsit(maid.getUUID())) {
            exitSnackCabinetEvent(maid, state);
            return;
        }

        if (state.snackCabinetTargetPos == null) {
            exitSnackCabinetEvent(maid, state);
            return;
        }

        if (state.snackCabinetPhase == 1) {
            BlockPos targetPos = state.snackCabinetTargetPos;
            double distSq = maid.distanceToSqr(
                    targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5);

            if (distSq <= 4.0) {
                maid.getNavigation().stop();
                processSnackCabinetSearch(maid, state);
                // The event ends after one look into the cabinet, whether or not food was found.
                exitSnackCabinetEvent(maid, state);
            } else {
                // 尝试打开挡路的门或栅栏门
                openBlockingDoorOrGate(maid);
                // A stuck navigation ends the event instead of retrying.
                if (maid.getNavigation().isStuck()) {
                    exitSnackCabinetEvent(maid, state);
                    return;
                }
                maid.getNavigation().moveTo(
                        targetPos.getX() + 0.5, targetPos.getY() + 1.0, targetPos.getZ() + 0.5, 0.6);
            }
        }
    }

    private static void processSnackCabinetSearch(EntityMaid maid, LonelinessState state) {
        if (state.snackCabinetTargetPos == null)
            return;

        BlockEntity be = maid.level().getBlockEntity(state.snackCabinetTargetPos);
        if (be instanceof TileEntitySnackCabinet cabinetTe) {
            int size = cabinetTe.getContainerSize();
            List<Integer> foodSlots = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                ItemStack stack = cabinetTe.getItem(i);
                // Only non-empty stacks with a food component are candidates.
                if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                    foodSlots.add(i);
                }
            }

            if (foodSlots.isEmpty()) {
                String rawText = SNACK_CABINET_EMPTY_MESSAGES[RANDOM.nextInt(SNACK_CABINET_EMPTY_MESSAGES.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
                return;
            }

            int slot = foodSlots.get(RANDOM.nextInt(foodSlots.size()));
            // Takes a single item from one randomly chosen food slot.
            ItemStack taken = cabinetTe.removeItem(slot, 1);
            cabinetTe.setChanged();

            CombinedInvWrapper maidBackpack = maid.getAvailableBackpackInv();
            ItemStack toInsert = taken.copy();
            // insertItem returns what did not fit, so the remainder is carried from slot to slot
            // until it is empty.
            for (int i = 0; i < maidBackpack.getSlots(); i++) {
                toInsert = maidBackpack.insertItem(i, toInsert, false);
                if (toInsert.isEmpty())
                    break;
            }

            // Whatever the backpack could not hold is dropped half a block above the maid.
            if (!toInsert.isEmpty()) {
                ItemEntity itemEntity = new ItemEntity(
                        maid.level(), maid.getX(), maid.getY() + 0.5, maid.getZ(), toInsert);
                maid.level().addFreshEntity(itemEntity);
            }

            // 强制吃掉
            forceWorkMealEat(maid, state);

            String rawText = SNACK_CABINET_FOUND_MESSAGES[RANDOM.nextInt(SNACK_CABINET_FOUND_MESSAGES.length)];
            showPinkChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));
        }
    }

    /**
     * Clears the target and restores the work mode saved when the event triggered.
     */
    private static void exitSnackCabinetEvent(EntityMaid maid, LonelinessState state) {
        state.snackCabinetPhase = 0;
        state.snackCabinetTargetPos = null;
        maid.getNavigation().stop();
        restoreWorkMode(maid, state);
    }

    // ==================== 应该睡觉 ====================

    private static void tryTriggerGoToBedEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.jijijiTrapped) return;

        if (!maid.isTame())
            return;
        // Triggers only during the day.
        if (maid.level().isNight())
            return;
        if (maid.isSleeping())
            return;
        if (state.goheiDanceEndTick >= 0)
            return;

        double probability = ModConfig.CONFIG.goToBedProbability.get();
        if (probability <= 0)
            return;
        if (state.goToBedPhase > 0)
            return;
        if (state.goToBedCooldownEnd >= 0 && gameTime < state.goToBedCooldownEnd)
            return;
        if (state.selfEatActive)
            return;
        if (state.selfReliancePhase > 0)
            return;
        if (maid.isMaidInSittingPose())
            return;
        if (maid.isInWater())
            return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID()))
            return;
        if (state.askFoodPhase > 0)
            return;
        if (state.snackCabinetPhase > 0)
            return;
        if (state.chokeEventActive)
            return;
        if (state.cleanwbAnimEndTick >= 0)
            return;
        if (state.thunderComfortPhase > 0)
            return;
        if (state.thunderComfortLookingForBed)
            return;
        if (state.fearBaotouAnimEndTick >= 0)
            return;
        if (state.sadEventAnimEndTick >= 0)
            return;
        if (state.activeRequestType == 5)
            return;
        if (state.activeRequestType == 6)
            return;
        if (state.kunAnimEndTick >= 0)
            return;
        if (state.tailBitePhase > 0)
            return;
        if (state.activeRequestType == 1)
            return;
        if (state.activeRequestType == 2)
            return;
        if (state.activeRequestType == 3)
            return;
        if (state.activeRequestType == 4)
            return;

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        int heart = stats != null ? stats.heart : 50;
        int sleep = stats != null ? stats.sleep : 50;
        double moodMin = ModConfig.CONFIG.goToBedMoodMin.get();
        int sleepMin = ModConfig.CONFIG.goToBedSleepMin.get();
        int sleepMax = ModConfig.CONFIG.goToBedSleepMax.get();

        // Unlike the snack cabinet check, heart equal to the minimum is already too low here.
        if (heart <= moodMin)
            return;
        // Sleep must lie within the configured range, both ends included.
        if (sleep < sleepMin || sleep > sleepMax)
            return;

        double range = ModConfig.CONFIG.goToBedSearchRange.get();
        BlockPos bedPos = findMaidBed(maid, range);
        if (bedPos == null)
            return;

        if (RANDOM.nextDouble() >= probability)
            return;

        int cooldownTicks = ModConfig.CONFIG.goToBedCooldownSeconds.get() * 20;
        state.goToBedCooldownEnd = gameTime + cooldownTicks;
        saveWorkModeAndSwitchToIdle(maid, state);
        state.goToBedPhase = 1;
        state.goToBedTargetPos = bedPos;
        // Start tick for the search timeout checked in phase 1.
        state.goToBedSearchStartTick = gameTime;
        state.goToBedLastTalkTick = -1;
        state.goToBedFleeEndTick = -1;
        state.goToBedFleeSubPhase = 0;

        // Aims at the centre of the bed block, half a block up.
        maid.getNavigation().moveTo(
                bedPos.getX() + 0.5, bedPos.getY() + 0.5, bedPos.getZ() + 0.5, 0.6);
    }

    private static BlockPos findMaidBed(EntityMaid maid, double range) {
        BlockPos maidPos = maid.blockPosition();
        int intRange = (int) Math.ceil(range);
        double rangeSq = range * range;

        for (int dx = -intRange; dx <= intRange; dx++) {
            for (int dy = -intRange; dy <= intRange; dy++) {
                for (int dz = -intRange; dz <= intRange; dz++) {
                    BlockPos checkPos = maidPos.offset(dx, dy, dz);
                    if (maidPos.distSqr(checkPos) > rangeSq)
                        continue;
                    BlockEntity be = maid.level().getBlockEntity(checkPos);
                    if (be instanceof TileEntityMaidBed) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }

    private static void manageGoToBedEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.goToBedPhase == 0)
            return;

        if (state.goheiDanceEndTick >= 0) {
            endGoToBedEvent(maid, state);
            return;
        }

        if (maid.isInWater()) {
            endGoToBedEvent(maid, state);
            return;
        }

        if (MaidsitHandler.isInMaidsit(maid.getUUID())) {
            endGoToBedEvent(maid, state);
            return;
        }

        // 逃跑动画处理
        if (state.goToBedFleeEndTick >= 0) {
            manageGoToBedFlee(maid, state, gameTime);
            return;
        }

        if (state.goToBedPhase == 1) {
            // Phase 1: 寻找床/走向床
            int timeoutTicks = ModConfig.CONFIG.goToBedSearchTimeoutSeconds.get() * 20;
            // Measured from the trigger tick; a 30-second timeout gives up after 600 ticks.
            if (gameTime - state.goToBedSearchStartTick > timeoutTicks) {
                // 超时：找不到床
                String rawText = GO_TO_BED_NO_BED_MESSAGES[RANDOM.nextInt(GO_TO_BED_NO_BED_MESSAGES.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
                endGoToBedEvent(maid, state);
                return;
            }

            if (state.goToBedTargetPos == null) {
                endGoToBedEvent(maid, state);
                return;
            }

            BlockPos targetPos = state.goToBedTargetPos;
            double distSq = maid.distanceToSqr(
                    targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5);

            if (distSq <= 4.0) {
                // 到达床旁边
                maid.getNavigation().stop();
                // In this method phase 2 has no timeout and ends only through the gohei, water and
                // maidsit checks above.
                state.goToBedPhase = 2;
                maid.setInSittingPose(true);
                state.goToBedLastTalkTick = gameTime;
                String rawText = GO_TO_BED_MESSAGES[RANDOM.nextInt(GO_TO_BED_MESSAGES.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            } else {
                maid.getNavigation().moveTo(
                        targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5, 0.6);
            }
        } else if (state.goToBedPhase == 2) {
            // Phase 2: 坐下休息
            maid.getNavigation().stop();
            // Sitting is set again if anything made the maid stand while resting.
            if (!maid.isMaidInSittingPose()) {
                maid.setInSittingPose(true);
            }
        }
    }
}
