package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.client.resource.pojo.MaidModelInfo;
import com.github.tartaricacid.touhoulittlemaid.entity.info.ServerCustomPackLoader;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityPicnicMat;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntitySnackCabinet;
import com.github.tartaricacid.touhoulittlemaid.util.ParseI18n;
import java.util.Optional;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    private static final Random RANDOM = new Random();

    /**
     * True as soon as any slot holds a stack with a FOOD component whose food properties for this
     * maid are non-null.
     */
    private static boolean picnicMatHasFood(TileEntityPicnicMat matCenter, EntityMaid maid) {
        ItemStackHandler handler = matCenter.getHandler();
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD)) {
                if (stack.getFoodProperties(maid) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens a closed door or fence gate on the maid's next two path nodes, if its config allows
     * that kind of block. It does nothing without a live, non-empty path or off the server.
     */
    private static void openBlockingDoorOrGate(EntityMaid maid) {
        Path path = maid.getNavigation().getPath();
        if (path == null || path.isDone() || path.getNodeCount() == 0) {
            return;
        }
        boolean canOpenDoor = maid.getConfigManager().isOpenDoor();
        boolean canOpenFenceGate = maid.getConfigManager().isOpenFenceGate();
        if (!canOpenDoor && !canOpenFenceGate) {
            return;
        }

        if (!(maid.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Look at the next two path nodes and open any closed door or fence gate on them
        int nextIndex = path.getNextNodeIndex();
        for (int offset = 0; offset < 2; offset++) {
            // Clamped to the last node, so near the end of the path both offsets can land on the
            // same node; e.g. 5 nodes with next index 4 checks node 4 twice, and the second pass
            // skips it because it is already open.
            int idx = Math.min(nextIndex + offset, path.getNodeCount() - 1);
            Node node = path.getNode(idx);
            if (node == null) continue;
            BlockPos nodePos = new BlockPos(node.x, node.y, node.z);
            BlockState blockState = serverLevel.getBlockState(nodePos);

            if (blockState.getBlock() instanceof DoorBlock doorBlock) {
                if (canOpenDoor && !doorBlock.isOpen(blockState)) {
                    doorBlock.setOpen(maid, serverLevel, blockState, nodePos, true);
                }
            } else if (blockState.getBlock() instanceof FenceGateBlock) {
                if (canOpenFenceGate && !blockState.getValue(FenceGateBlock.OPEN)) {
                    // Flags 10 are UPDATE_CLIENTS | UPDATE_IMMEDIATE, so clients see the open gate
                    // but neighbours get no block update.
                    serverLevel.setBlock(nodePos, blockState.setValue(FenceGateBlock.OPEN, true), 10);
                    serverLevel.playSound(null, nodePos.getX() + 0.5, nodePos.getY() + 0.5, nodePos.getZ() + 0.5,
                            net.minecraft.sounds.SoundEvents.FENCE_GATE_OPEN,
                            net.minecraft.sounds.SoundSource.BLOCKS, 1.0F,
                            serverLevel.random.nextFloat() * 0.1F + 0.9F);
                    serverLevel.gameEvent(maid, net.minecraft.world.level.gameevent.GameEvent.BLOCK_OPEN, nodePos);
                }
            }
        }
    }

    /**
     * Takes one unit of the best food from the block at selfRelianceTargetPos and puts it in the
     * maid's backpack. Only a picnic mat or a vanilla Container is handled; any other block
     * entity, or no target, does nothing.
     */
    private static void stealBestFoodFromContainer(EntityMaid maid, LonelinessState state) {
        if (state.selfRelianceTargetPos == null) return;

        BlockPos targetPos = state.selfRelianceTargetPos;
        BlockEntity be = maid.level().getBlockEntity(targetPos);
        if (be == null) return;

        TileEntityPicnicMat matEntity = null;
        ItemStackHandler matHandler = null;
        Container container = null;

        if (be instanceof TileEntityPicnicMat mat) {
            matEntity = mat;
            matHandler = mat.getHandler();
        } else if (be instanceof Container c) {
            container = c;
        } else {
            return;
        }

        int bestSlot = -1;
        int bestNutrition = -1;
        float bestSaturation = -1.0F;

        if (matHandler != null) {
            for (int i = 0; i < matHandler.getSlots(); i++) {
                ItemStack stack = matHandler.getStackInSlot(i);
                if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) continue;
                FoodProperties foodProperties = stack.getFoodProperties(maid);
                if (foodProperties == null) continue;
                int nutrition = foodProperties.nutrition();
                float saturation = foodProperties.saturation();
                // Highest nutrition wins and saturation breaks ties; e.g. nutrition 6 / saturation
                // 0.6 loses to nutrition 6 / saturation 1.2. On a full tie the strict > keeps the
                // earlier slot. Starting at -1 lets the first edible stack always win.
                if (nutrition > bestNutrition || (nutrition == bestNutrition && saturation > bestSaturation)) {
                    bestNutrition = nutrition;
                    bestSaturation = saturation;
                    bestSlot = i;
                }
            }
        } else {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack.isEmpty() || !stack.has(DataComponents.FOOD)) continue;
                FoodProperties foodProperties = stack.getFoodProperties(maid);
                if (foodProperties == null) continue;
                int nutrition = foodProperties.nutrition();
                float saturation = foodProperties.saturation();
                if (nutrition > bestNutrition || (nutrition == bestNutrition && saturation > bestSaturation)) {
                    bestNutrition = nutrition;
                    bestSaturation = saturation;
                    bestSlot = i;
                }
            }
        }

        if (bestSlot < 0) return;

        ItemStack taken;
        if (matHandler != null) {
            // simulate=false removes the item for real. refresh() then updates the mat after its
            // handler has changed.
            taken = matHandler.extractItem(bestSlot, 1, false);
            if (matEntity != null) {
                matEntity.refresh();
            }
        } else {
            taken = container.removeItem(bestSlot, 1);
        }

        // An empty result means nothing was removed, so nothing is inserted or dropped.
        if (taken.isEmpty()) return;

        CombinedInvWrapper backpackInv = maid.getAvailableBackpackInv();
        ItemStack toInsert = taken.copy();
        for (int i = 0; i < backpackInv.getSlots(); i++) {
            // insertItem returns the part that did not fit, so each slot receives only the
            // remainder left by the previous ones.
            toInsert = backpackInv.insertItem(i, toInsert, false);
            if (toInsert.isEmpty()) break;
        }
        // Whatever the backpack cannot hold is dropped as an item entity half a block above the
        // maid, so the taken food is never lost.
        if (!toInsert.isEmpty()) {
            net.minecraft.world.entity.item.ItemEntity itemEntity = new net.minecraft.world.entity.item.ItemEntity(
                    maid.level(), maid.getX(), maid.getY() + 0.5, maid.getZ(), toInsert);
            maid.level().addFreshEntity(itemEntity);
        }
    }

    /**
     * Plays the open or close effect for the container at pos: barrels flip their OPEN state,
     * chest-like blocks animate their lid through a block event, and all play the matching sound.
     * Block entities not listed get nothing.
     */
    private static void openContainerEffect(EntityMaid maid, BlockPos pos, boolean open) {
        if (pos == null) return;
        // The cast assumes a server-side call and throws on a client level; callers must already
        // be on the server.
        ServerLevel level = (ServerLevel) maid.level();
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null) return;

        BlockState state = level.getBlockState(pos);
        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        // Pitch falls between 0.9 and 1.0.
        float pitch = level.random.nextFloat() * 0.1F + 0.9F;

        // The snack cabinet only plays the barrel sound; its block state is not changed.
        if (be instanceof TileEntitySnackCabinet) {
            level.playSound(null, x, y, z, open ? net.minecraft.sounds.SoundEvents.BARREL_OPEN : net.minecraft.sounds.SoundEvents.BARREL_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, pitch);
        } else if (be instanceof net.minecraft.world.level.block.entity.BarrelBlockEntity) {
            // The guard keeps setValue from throwing on a barrel state that lacks OPEN.
            if (state.hasProperty(net.minecraft.world.level.block.BarrelBlock.OPEN)) {
                level.setBlock(pos, state.setValue(net.minecraft.world.level.block.BarrelBlock.OPEN, open), 3);
            }
            level.playSound(null, x, y, z, open ? net.minecraft.sounds.SoundEvents.BARREL_OPEN : net.minecraft.sounds.SoundEvents.BARREL_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, pitch);
        } else if (be instanceof net.minecraft.world.level.block.entity.EnderChestBlockEntity) {
            // Block event 1 carries the open-viewer count to clients: 1 animates the lid open, 0
            // closes it. It only drives the lid and does not change the stored block state.
            level.blockEvent(pos, state.getBlock(), 1, open ? 1 : 0);
            level.playSound(null, x, y, z, open ? net.minecraft.sounds.SoundEvents.ENDER_CHEST_OPEN : net.minecraft.sounds.SoundEvents.ENDER_CHEST_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, pitch);
        } else if (be instanceof net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity) {
            level.blockEvent(pos, state.getBlock(), 1, open ? 1 : 0);
            level.playSound(null, x, y, z, open ? net.minecraft.sounds.SoundEvents.SHULKER_BOX_OPEN : net.minecraft.sounds.SoundEvents.SHULKER_BOX_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, pitch);
        } else if (be instanceof net.minecraft.world.level.block.entity.ChestBlockEntity) {
            level.blockEvent(pos, state.getBlock(), 1, open ? 1 : 0);
            level.playSound(null, x, y, z, open ? net.minecraft.sounds.SoundEvents.CHEST_OPEN : net.minecraft.sounds.SoundEvents.CHEST_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, pitch);
        }
    }

    static void endSelfRelianceEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // Phase 0 means no self-reliance event is running. Returning early keeps a repeated call
        // from restarting the cooldown or replaying the close sound.
        if (state.selfReliancePhase == 0) return;
        if (state.selfRelianceTargetPos != null) {
            // Runs before selfRelianceTargetPos is cleared, because the close effect needs that
            // position.
            openContainerEffect(maid, state.selfRelianceTargetPos, false);
        }
        // Only the ids this file's helpers set (122 sneak, 123 use-mainhand) and 124 are reset, so
        // an animation started by some other event is left playing.
        if (maid.animationId == 122 || maid.animationId == 123 || maid.animationId == 124) {
            resetMaidAnimation(maid);
        }
        // A saved speed of 0 means none was recorded. It is zeroed below so a later end cannot
        // restore a stale value.
        if (state.selfRelianceSavedSpeed > 0) {
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.selfRelianceSavedSpeed);
        }
        state.selfReliancePhase = 0;
        state.selfRelianceTargetPos = null;
        state.selfReliancePhaseStartTick = -1;
        state.selfRelianceStartTick = -1;
        state.selfRelianceSavedSpeed = 0;
        state.selfRelianceNoProgressCheckTick = -1;
        state.selfReliancePanicPhase = 0;
        state.selfReliancePanicStartTick = -1;
        state.selfReliancePanicEndTick = -1;
        state.selfReliancePanicCircleStartTick = -1;
        state.selfReliancePanicPendingTick = -1;
        state.selfReliancePanicAttackerId = null;
        maid.getNavigation().stop();
        // Seconds become ticks at 20 per second; e.g. 30 s gives gameTime + 600. The long cast
        // comes before the multiply, so a large config value cannot overflow int.
        state.selfRelianceCooldownEnd = gameTime + (long) ModConfig.CONFIG.selfRelianceCooldownSeconds.get() * 20L;
        // Runs last, after all self-reliance fields are reset and navigation is stopped.
        restoreWorkMode(maid, state);
    }

    //==================== 动画辅助（设置动画并记录 animationRecordTime） ====================

    private static void setSneakAnimation(EntityMaid maid) {
        maid.animationId = 122;
        // animationRecordTime is wall-clock milliseconds, not game ticks.
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
    }

    private static void stopSneakAnimation(EntityMaid maid) {
        if (maid.animationId == 122) {
            resetMaidAnimation(maid);
        }
    }

    private static void playUseMainhandAnimation(EntityMaid maid) {
        maid.animationId = 123;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
    }

    /**
     * 恢复女仆默认动画（sit 或普通）
     */
    private static void resetMaidAnimation(EntityMaid maid) {
        // A maid in maidsit goes back to animation 102; otherwise it goes to 0.
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            maid.animationId = 0;
        } else {
            maid.animationId = 102;
        }
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
    }

    private static void cancelOtherEventsForSelfReliance(EntityMaid maid, LonelinessState state) {
        cancelOtherEventsForSelfEat(maid, state);
        // Self-eat is switched off along with the other cancelled events, so it does not run
        // during self reliance.
        if (state.selfEatActive) {
            state.selfEatActive = false;
        }
    }

    private static String getSelfRelianceMessage(EntityMaid maid) {
        String rawText = SELF_RELIANCE_MESSAGES_TEMPLATE[RANDOM.nextInt(SELF_RELIANCE_MESSAGES_TEMPLATE.length)];
        // The model-name placeholder is replaced only when the chosen template contains it.
        if (rawText.contains("#MAID_MODEL_NAME#")) {
            rawText = rawText.replace("#MAID_MODEL_NAME#", getMaidModelDisplayName(maid));
        }

        return rawText;
    }

    private static String getMaidModelDisplayName(EntityMaid maid) {
        // Falls back to the raw model id when the model has no info or its name fails to parse.
        Optional<MaidModelInfo> info = ServerCustomPackLoader.SERVER_MAID_MODELS.getInfo(maid.getModelId());
        if (info.isPresent()) {
            try {
                return ParseI18n.parse(info.get().getName()).getString();
            } catch (Exception ignored) {
            }
        }

        return maid.getModelId();
    }

    /**
     * Mutable per-maid state for every loneliness event. Tick fields use -1 for "not set" and
     * phase fields use 0 for "inactive"; endSelfRelianceEvent restores the self-reliance fields to
     * these values.
     */
    private static class LonelinessState {
        boolean isLonely;
        long lastSeenOwnerTick;
        long lastSpeakTick;
        long beggingEndTick = -1L;
        boolean playerInsideGreetRange;
        long hiGreetEndTick = -1L;
        long guduAnimEndTick = -1L;
        double savedSpeed;
        long baotouWatchStartTick = -1L;
        long baotouAnimEndTick = -1L;
        long baotouCooldownEndTick = -1L;
        long hitBaotouAnimEndTick = -1L;
        long yaowbAnimEndTick = -1L;
        boolean wasWalking;
        long petHeadAnimEndTick = -1L;
        long hugAnimEndTick = -1L;
        long maidRequestPetHeadCooldownEnd = -1L;
        long maidRequestHugCooldownEnd = -1L;
        long maidRequestTailBrushCooldownEnd = -1L;
        long maidRequestAnyTriggerTick = -1L;
        long heartOtherTamedMaidCooldownEnd = -1L;
        long maidShowOffCooldownEnd = -1L;
        int activeRequestType = 0;
        java.util.UUID requestingPlayerId;
        long showOffEndTick = -1L;
        double savedSpeedForTailBrush;
        long kunAnimEndTick = -1L;
        long kunEventCooldownEnd = -1L;
        long maidSleepRequestCooldownEnd = -1L;
        long sleepRequestEndTick = -1L;
        long maidHungerRequestCooldownEnd = -1L;
        long hungerRequestEndTick = -1L;
        long tailBiteCooldownEnd = -1L;
        long tailBiteAnimEndTick = -1L;
        int tailBitePhase = 0;
        long sleepLowTalkCooldownEnd = -1L;
        long sleepHighTalkCooldownEnd = -1L;
        long foodLowTalkCooldownEnd = -1L;
        long foodHighTalkCooldownEnd = -1L;
        long heartLowTalkCooldownEnd = -1L;
        boolean heartHighBuffActive;
        boolean heartLowBuffActive;
        boolean sleepHighBuffActive;
        boolean sleepLowBuffActive;
        boolean foodHighBuffActive;
        boolean foodLowBuffActive;
        boolean allHighBuffActive;
        long allHighBuffSpeechCooldownEnd = -1L;
        long starvingLastDamageTick = -1L;
        long starvingLastSpeechTick = -1L;
        long suddenDeathLastDamageTick = -1L;
        long suddenDeathLastSpeechTick = -1L;
        long sadEventAnimEndTick = -1L;
        long sadEventCooldownEnd = -1L;
        long fearBaotouAnimEndTick = -1L;
        double fearBaotouSavedSpeed;
        int escapeEventPhase = 0;
        long escapeEventBaotouEndTick = -1L;
        long escapeEventFleeEndTick = -1L;
        double escapeEventFleeTargetX;
        double escapeEventFleeTargetY;
        double escapeEventFleeTargetZ;
        long begForMercyLastTalkTick = -1L;
        int thunderComfortPhase = 0;
        long thunderComfortLastTalkTick = -1L;
        java.util.UUID thunderComfortTargetPlayerId;
        long thunderComfortCooldownEnd = -1L;
        double thunderComfortSavedSpeed;
        boolean thunderComfortLookingForBed;
        long thunderComfortBedSearchLastTalkTick = -1L;
        IMaidTask savedWorkTask;
        long darknessHeartCooldownEnd = -1L;
        boolean overeatingEventActive;
        long overeatingLastDamageTick = -1L;
        long overeatingLastSpeechTick = -1L;
        boolean chokeEventActive;
        java.util.UUID chokePlayerUUID;
        long chokeLastDamageTick = -1L;
        long chokeLastSpeechTick = -1L;
        long chokeLastLoadingSoundTick = -1L;
        double chokeSavedSpeed;
        long cleanwbAnimEndTick = -1L;
        long cleanwbCooldownEnd = -1L;
        java.util.UUID wildMaidTargetUUID;
        long wildMaidLastAttackTick = -1L;
        IMaidTask wildMaidSavedTask;
        java.util.UUID fightArenaTargetUUID;
        long fightArenaLastAttackTick = -1L;
        int askFoodPhase = 0;
        java.util.UUID askFoodOwnerUUID;
        long askFoodEndTick = -1L;
        long askFoodCooldownEnd = -1L;
        double askFoodSavedSpeed;
        long askFoodLastTalkTick = -1L;
        int snackCabinetPhase = 0;
        BlockPos snackCabinetTargetPos;
        long snackCabinetCooldownEnd = -1L;
        int goToBedPhase = 0;
        BlockPos goToBedTargetPos;
        long goToBedCooldownEnd = -1L;
        long goToBedSearchStartTick = -1L;
        long goToBedLastTalkTick = -1L;
        long goToBedFleeEndTick = -1L;
        double goToBedFleeTargetX;
        double goToBedFleeTargetZ;
        int goToBedFleeSubPhase = 0;
        long goToBedFleeCircleStartTick = -1L;
        double goToBedFleeCircleCenterX;
        double goToBedFleeCircleCenterZ;
        boolean selfEatActive;
        long selfEatNextEatTick = -1L;
        int selfReliancePhase = 0;
        BlockPos selfRelianceTargetPos;
        double selfRelianceOriginX;
        double selfRelianceOriginY;
        double selfRelianceOriginZ;
        long selfRelianceStartTick = -1L;
        long selfReliancePhaseStartTick = -1L;
        long selfRelianceCooldownEnd = -1L;
        double selfRelianceSavedSpeed;
        long selfRelianceNoProgressCheckTick = -1L;
        double selfRelianceNoProgressX;
        double selfRelianceNoProgressY;
        double selfRelianceNoProgressZ;
        int selfReliancePanicPhase = 0;
        long selfReliancePanicStartTick = -1L;
        long selfReliancePanicEndTick = -1L;
        double selfReliancePanicFleeTargetX;
        double selfReliancePanicFleeTargetY;
        double selfReliancePanicFleeTargetZ;
        long selfReliancePanicCircleStartTick = -1L;
        double selfReliancePanicCircleCenterX;
        double selfReliancePanicCircleCenterZ;
        long selfReliancePanicPendingTick = -1L;
        java.util.UUID selfReliancePanicAttackerId;
        long goheiDanceEndTick = -1L;
        long goheiDanceCooldownEnd = -1L;
        int goheiDanceMessageIndex;
        double savedSpeedForGoheiDance;
        boolean jijijiTrapped;
        long jijijiLastMessageTick = -1L;
    }
}
