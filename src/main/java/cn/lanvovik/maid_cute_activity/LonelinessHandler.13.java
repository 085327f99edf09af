package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import com.github.tartaricacid.touhoulittlemaid.tileentity.TileEntityPicnicMat;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    private static final Random RANDOM = new Random();

    /**
     * Every other running event is stopped before self-eat starts. Most animations are reset only
     * if the current id still belongs to that event, so unrelated animations are left alone. The
     * tail-bite animation is reset unconditionally.
     */
    private static void cancelOtherEventsForSelfEat(EntityMaid maid, LonelinessState state) {
        // 取消主动请求事件
        if (state.activeRequestType != 0) {
            cancelActiveRequest(maid, state);
        }
        // 取消主动求食事件
        if (state.askFoodPhase > 0) {
            endAskFoodEvent(maid, state, false);
        }
        // 取消零食柜事件
        if (state.snackCabinetPhase > 0) {
            exitSnackCabinetEvent(maid, state);
        }
        // 取消睡觉事件
        if (state.goToBedPhase > 0) {
            endGoToBedEvent(maid, state);
        }
        // 取消主动清洗嘴部事件
        if (state.cleanwbAnimEndTick >= 0L) {
            state.cleanwbAnimEndTick = -1L;
            if (maid.animationId == 120) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
        }
        // 取消睡着事件
        if (state.kunAnimEndTick >= 0L) {
            state.kunAnimEndTick = -1L;
            if (maid.animationId == 108) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
        }
        // 取消主动求咬尾事件
        if (state.tailBitePhase > 0) {
            state.tailBitePhase = 0;
            state.tailBiteAnimEndTick = -1L;
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
        // 取消状态异常中的伤心事件
        if (state.sadEventAnimEndTick >= 0L) {
            state.sadEventAnimEndTick = -1L;
            if (maid.animationId == 114) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
        }
        // 取消状态异常中的恐惧事件
        if (state.fearBaotouAnimEndTick >= 0L) {
            endFearEvent(maid, state);
        }
        // 取消状态异常中的逃离事件
        if (state.escapeEventPhase > 0) {
            endEscapeEvent(maid, state);
        }
        // 取消打雷安抚事件
        if (state.thunderComfortPhase > 0) {
            state.thunderComfortPhase = 0;
            maid.getNavigation().stop();
            // The speed saved when thunder comfort started is written back.
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.thunderComfortSavedSpeed);
            if (maid.animationId == 115) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    // A maid still in maidsit returns to id 102 instead of 0.
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }
        // This flag is cleared even when thunder comfort was not active.
        state.thunderComfortLookingForBed = false;
        // 取消窒息事件
        if (state.chokeEventActive) {
            exitChokeEvent(maid, state);
        }
    }

    // ==================== 自给自足事件 ====================

    private static void manageSelfRelianceEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        // 事件进行中：处理逃窜或推进各阶段
        if (state.selfReliancePhase > 0) {
            if (state.selfReliancePanicPhase > 0) {
                manageSelfReliancePanic(maid, state, gameTime);
            } else if (state.selfReliancePanicPendingTick >= 0L) {
                // 等待逃窜延迟生效
                if (gameTime >= state.selfReliancePanicPendingTick) {
                    // The attacker is looked up by UUID among players online on this server. If
                    // they have left, the whole event ends instead of panicking.
                    Entity attacker = resolveSelfReliancePanicAttacker(maid, state);
                    // The pending tick is cleared before branching so the delayed panic check
                    // fires only once.
                    state.selfReliancePanicPendingTick = -1L;
                    if (attacker != null) {
                        enterSelfReliancePanic(maid, state, attacker, gameTime);
                    } else {
                        endSelfRelianceEvent(maid, state, gameTime);
                    }
                } else {
                    // 延迟未到，继续自给自足寻路
                    runSelfReliancePhases(maid, state, gameTime);
                }
            } else {
                runSelfReliancePhases(maid, state, gameTime);
            }
            return;
        }

        // A new event is only attempted every 100 ticks, which is 5 seconds at 20 ticks per
        // second.
        if (gameTime % 100L != 0) return;
        tryTriggerSelfRelianceEvent(maid, state, gameTime);
    }

    /**
     * Only online players can be resolved. A null stored UUID or a non-server level yields null.
     */
    private static Entity resolveSelfReliancePanicAttacker(EntityMaid maid, LonelinessState state) {
        if (state.selfReliancePanicAttackerId == null) return null;
        if (!(maid.level() instanceof ServerLevel serverLevel)) return null;

        for (ServerPlayer player : serverLevel.getServer().getPlayerList().getPlayers()) {
            if (player.getUUID().equals(state.selfReliancePanicAttackerId)) {
                return player;
            }
        }
        return null;
    }

    private static void tryTriggerSelfRelianceEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;

        if (!ModConfig.CONFIG.selfRelianceEnabled.get()) return;
        if (!maid.isTame() || !maid.isAlive() || maid.isSleeping()) return;
        if (maid.isPassenger()) return;
        if (state.selfReliancePhase > 0) return;
        // A negative cooldown end means there is no cooldown.
        if (state.selfRelianceCooldownEnd >= 0L && gameTime < state.selfRelianceCooldownEnd) return;

        // 检查是否有其他事件活跃
        if (otherEventActiveForSelfReliance(state)) return;
        // 孤独状态下不触发
        if (state.isLonely) return;

        // 检查饱食度
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getOrCreateStats(maid);
        int food = stats.food;

        int triggerLevel = ModConfig.CONFIG.selfRelianceFoodThreshold.get();
        if (food >= triggerLevel) return;

        // The event does not start if the maid already carries any food.
        if (hasAnyFoodInHandsOrBackpack(maid)) return;

        // 查找容器
        double range = ModConfig.CONFIG.selfRelianceSearchRange.get();
        BlockPos containerPos = findFoodContainer(maid, range);
        if (containerPos == null) return;

        // 检查女仆是否能到达容器
        if (!canMaidReachContainer(maid, containerPos)) return;

        // 触发事件
        cancelOtherEventsForSelfReliance(maid, state);

        // The work mode is saved and the sitting pose and maidsit are cleared before the event
        // starts. runSelfReliancePhases ends the event at once if the maid is sitting or in
        // maidsit.
        saveWorkModeAndSwitchToIdle(maid, state);

        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        if (MaidsitHandler.isInMaidsit(maid.getUUID())) {
            MaidsitHandler.leaveMaidsit(maid);
        }

        state.selfReliancePhase = 1;
        state.selfRelianceTargetPos = containerPos;
        state.selfRelianceOriginX = maid.getX();
        state.selfRelianceOriginY = maid.getY();
        state.selfRelianceOriginZ = maid.getZ();
        state.selfRelianceStartTick = gameTime;
        state.selfReliancePhaseStartTick = gameTime;
        // The base speed is captured before the multiplier is applied. It is written back when
        // phase 2 begins and when panic starts.
        state.selfRelianceSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        state.selfRelianceNoProgressCheckTick = -1L;

        // 按配置倍率调整移动速度
        double multiplier = ModConfig.CONFIG.selfRelianceSpeedMultiplier.get();
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.selfRelianceSavedSpeed * multiplier);

        // 文本提示
        String rawText = getSelfRelianceMessage(maid);
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        // 开始寻路
        maid.getNavigation().stop();
        // The target is the top face of the container block, because the maid cannot stand inside
        // it.
        maid.getNavigation().moveTo(containerPos.getX() + 0.5, containerPos.getY() + 1.0, containerPos.getZ() + 0.5, 0.6);
        setSneakAnimation(maid);
    }

    /**
     * If any of these events is running, self-reliance cannot trigger, including self-eat and the
     * gohei dance.
     */
    private static boolean otherEventActiveForSelfReliance(LonelinessState state) {
        return state.activeRequestType != 0
                || state.askFoodPhase > 0
                || state.snackCabinetPhase > 0
                || state.chokeEventActive
                || state.cleanwbAnimEndTick >= 0L
                || state.thunderComfortPhase > 0
                || state.thunderComfortLookingForBed
                || state.fearBaotouAnimEndTick >= 0L
                || state.sadEventAnimEndTick >= 0L
                || state.kunAnimEndTick >= 0L
                || state.tailBitePhase > 0
                || state.escapeEventPhase > 0
                || state.goheiDanceEndTick >= 0L
                || state.selfEatActive;
    }

    private static void runSelfReliancePhases(EntityMaid maid, LonelinessState state, long gameTime) {
        if (!maid.isTame() || !maid.isAlive() || maid.isSleeping()) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }
        if (maid.isMaidInSittingPose() || MaidsitHandler.isInMaidsit(maid.getUUID())) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }
        // This is a hard 1200-tick (60 s) cap on the navigate/open/steal/return phases. Panic uses
        // its own end tick instead.
        if (state.selfRelianceStartTick >= 0L && gameTime - state.selfRelianceStartTick > 1200L) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }
        if (state.selfRelianceTargetPos == null) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }

        if (state.selfReliancePhase == 1) {
            // Phase 1: Navigate to container
            BlockPos targetPos = state.selfRelianceTargetPos;
            double distSq = maid.distanceToSqr(targetPos.getX() + 0.5, targetPos.getY() + 0.5, targetPos.getZ() + 0.5);
            // Arrival means within 2 blocks of the container's centre, since 4.0 is 2 squared.
            if (distSq <= 4.0) {
                maid.getNavigation().stop();
                stopSneakAnimation(maid);
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.selfRelianceSavedSpeed);
                state.selfReliancePhase = 2;
                state.selfReliancePhaseStartTick = gameTime;
            } else {
                if (maid.getNavigation().isStuck()) {
                    endSelfRelianceEvent(maid, state, gameTime);
                    return;
                }
                // 卡住检测：每5秒检测位置移动量
                if (state.selfRelianceNoProgressCheckTick < 0L) {
                    state.selfRelianceNoProgressCheckTick = gameTime;
                    state.selfRelianceNoProgressX = maid.getX();
                    state.selfRelianceNoProgressY = maid.getY();
                    state.selfRelianceNoProgressZ = maid.getZ();
                } else if (gameTime - state.selfRelianceNoProgressCheckTick >= 100L) {
                    double movedSq = maid.distanceToSqr(
                            state.selfRelianceNoProgressX,
                            state.selfRelianceNoProgressY,
                            state.selfRelianceNoProgressZ);
                    // Within each 100-tick window the maid must move at least 0.5 blocks (0.25
                    // squared), or the event ends as stuck.
                    if (movedSq < 0.25) {
                        endSelfRelianceEvent(maid, state, gameTime);
                        return;
                    }
                    state.selfRelianceNoProgressCheckTick = gameTime;
                    state.selfRelianceNoProgressX = maid.getX();
                    state.selfRelianceNoProgressY = maid.getY();
                    state.selfRelianceNoProgressZ = maid.getZ();
                }
                // Doors and gates are opened every tick on the way, because path following alone
                // may stop at them.
                openBlockingDoorOrGate(maid);
                maid.getNavigation().moveTo(targetPos.getX() + 0.5, targetPos.getY() + 1.0, targetPos.getZ() + 0.5, 0.6);
                // setSneakAnimation is called only when animationId is not 122, so it is not
                // re-sent every tick while the id already matches.
                if (maid.animationId != 122) {
                    setSneakAnimation(maid);
                }
            }
        } else if (state.selfReliancePhase == 2) {
            // Phase 2: 1秒后播放特定动画
            if (gameTime - state.selfReliancePhaseStartTick >= 20L) {
                playUseMainhandAnimation(maid);
                openContainerEffect(maid, state.selfRelianceTargetPos, true);
                state.selfReliancePhase = 3;
                state.selfReliancePhaseStartTick = gameTime;
            }
        } else if (state.selfReliancePhase == 3) {
            // Horizontal motion is zeroed but vertical motion is kept, so gravity still applies
            // while the maid stands at the container.
            maid.getNavigation().stop();
            maid.setDeltaMovement(0, maid.getDeltaMovement().y, 0);
            // Phase 3: 2秒动画结束后偷取并闭合
            if (gameTime - state.selfReliancePhaseStartTick >= 40L) {
                stealBestFoodFromContainer(maid, state);
                openContainerEffect(maid, state.selfRelianceTargetPos, false);
                resetMaidAnimation(maid);
                state.selfReliancePhase = 4;
            }
        } else if (state.selfReliancePhase == 4) {
            // Phase 4: Navigate back
            double distSq = maid.distanceToSqr(state.selfRelianceOriginX, state.selfRelianceOriginY, state.selfRelianceOriginZ);
            if (distSq <= 4.0) {
                endSelfRelianceEvent(maid, state, gameTime);
            } else {
                openBlockingDoorOrGate(maid);
                maid.getNavigation().moveTo(state.selfRelianceOriginX, state.selfRelianceOriginY, state.selfRelianceOriginZ, 0.6);
            }
        }
    }

    // ==================== 自给自足逃窜事件 ====================

    private static void enterSelfReliancePanic(EntityMaid maid, LonelinessState state, Entity attacker, long gameTime) {
        String rawText = SELF_RELIANCE_PANIC_MESSAGES[RANDOM.nextInt(SELF_RELIANCE_PANIC_MESSAGES.length)];
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        // 播放逃窜动画
        maid.animationId = 124;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 124));

        // 恢复原移动速度
        if (state.selfRelianceSavedSpeed > 0.0) {
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.selfRelianceSavedSpeed);
        }

        // 计算逃命方向：从攻击者指向女仆位置方向延伸
        double fleeDistance = ModConfig.CONFIG.selfReliancePanicFleeDistance.get();
        double dx = maid.getX() - attacker.getX();
        double dz = maid.getZ() - attacker.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // This avoids dividing by a near-zero distance when the maid and attacker stand on almost
        // the same spot.
        if (dist > 0.001) {
            dx = dx / dist;
            dz = dz / dist;
        } else {
            // 攻击者和女仆位置重合时向X+方向逃窜
            dx = 1.0;
            dz = 0.0;
        }

        // The flee point is measured from the attacker, not from the maid. For example, with the
        // attacker at (0,0), the maid at (3,4) and a flee distance of 10, the unit vector is
        // (0.6,0.8) and the target is (6,8).
        double targetX = attacker.getX() + dx * fleeDistance;
        double targetZ = attacker.getZ() + dz * fleeDistance;

        state.selfReliancePanicPhase = 1;
        state.selfReliancePanicStartTick = gameTime;
        // The configured seconds are converted to ticks. For example, 5 s becomes 100 ticks, and
        // the multiplication is done in long arithmetic.
        state.selfReliancePanicEndTick = gameTime + ModConfig.CONFIG.selfReliancePanicDurationSeconds.get() * 20L;
        state.selfReliancePanicFleeTargetX = targetX;
        // The flee height stays at the maid's current Y. Only X and Z are derived from the
        // attacker.
        state.selfReliancePanicFleeTargetY = maid.getY();
        state.selfReliancePanicFleeTargetZ = targetZ;
        state.selfReliancePanicCircleStartTick = -1L;

        // 立即开始逃窜寻路
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(targetX, maid.getY(), targetZ, 0.6);
    }

    private static void manageSelfReliancePanic(EntityMaid maid, LonelinessState state, long gameTime) {
        if (!maid.isTame() || !maid.isAlive() || maid.isSleeping()) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }
        if (maid.isMaidInSittingPose() || MaidsitHandler.isInMaidsit(maid.getUUID())) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }
        // 总持续时间到期，结束逃窜和整个自给自足事件
        if (state.selfReliancePanicEndTick >= 0L && gameTime >= state.selfReliancePanicEndTick) {
            endSelfRelianceEvent(maid, state, gameTime);
            return;
        }

        // 动画持续时间控制：到期强制结束，提前则强制开始
        int animDurationTicks = ModConfig.CONFIG.selfReliancePanicAnimDurationSeconds.get() * 20;
        // Inside the animation window, id 124 is re-applied whenever something else replaced it.
        // After the window it is reset once.
        if (maid.animationId == 124
                && gameTime >= state.selfReliancePanicStartTick + animDurationTicks) {
            resetMaidAnimation(maid);
        } else if (maid.animationId != 124
                && gameTime < state.selfReliancePanicStartTick + animDurationTicks) {
            maid.animationId = 124;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 124));
        }

        if (state.selfReliancePanicPhase == 1) {
            // Phase 1: 逃往目标位置
            double distSq = maid.distanceToSqr(
                    state.selfReliancePanicFleeTargetX,
                    state.selfReliancePanicFleeTargetY,
                    state.selfReliancePanicFleeTargetZ);
            if (distSq <= 4.0) {
                maid.getNavigation().stop();
                state.selfReliancePanicPhase = 2;
                // The circle centre is wherever the maid stood on reaching the flee target.
                state.selfReliancePanicCircleStartTick = gameTime;
                state.selfReliancePanicCircleCenterX = maid.getX();
                state.selfReliancePanicCircleCenterZ = maid.getZ();
            } else {
                maid.getNavigation().moveTo(
                        state.selfReliancePanicFleeTargetX,
                        state.selfReliancePanicFleeTargetY,
                        state.selfReliancePanicFleeTargetZ, 0.6);
            }
        } else if (state.selfReliancePanicPhase == 2) {
            // Phase 2: 绕圈跑
            long elapsedCircle = gameTime - state.selfReliancePanicCircleStartTick;
            // 每10 tick绕完一圈
            double angle = (elapsedCircle % 10L) * (2.0 * Math.PI / 10.0);
            double radius = 2.0;
            double circleX = state.selfReliancePanicCircleCenterX + Math.cos(angle) * radius;
            double circleZ = state.selfReliancePanicCircleCenterZ + Math.sin(angle) * radius;
            maid.getNavigation().moveTo(circleX, maid.getY(), circleZ, 0.6);
        }
    }

    private static BlockPos findFoodContainer(EntityMaid maid, double range) {
        BlockPos maidPos = maid.blockPosition();
        // The scan covers a cube of side 2×ceil(range)+1, then keeps only block positions inside
        // the sphere. For example, range 5.5 gives 13³ = 2197 checks, each kept only if distSqr ≤
        // 30.25.
        int intRange = (int) Math.ceil(range);
        double rangeSq = range * range;
        BlockPos nearest = null;
        double nearestDistSq = Double.MAX_VALUE;

        for (int dx = -intRange; dx <= intRange; dx++) {
            for (int dy = -intRange; dy <= intRange; dy++) {
                for (int dz = -intRange; dz <= intRange; dz++) {
                    BlockPos checkPos = maidPos.offset(dx, dy, dz);
                    if (maidPos.distSqr(checkPos) > rangeSq) continue;

                    BlockEntity be = maid.level().getBlockEntity(checkPos);
                    BlockPos storagePos = null;

                    if (be instanceof Container container && containerHasFood(container, maid)) {
                        storagePos = checkPos;
                    } else if (be instanceof TileEntityPicnicMat) {
                        TileEntityPicnicMat matCenter = resolvePicnicMatStorage(maid.level(), checkPos);
                        if (matCenter != null && picnicMatHasFood(matCenter, maid)) {
                            storagePos = matCenter.getBlockPos();
                        }
                    }

                    if (storagePos != null) {
                        // The nearest container is ranked by distance from the maid's exact
                        // position, not her block position. On ties the first one found is kept.
                        double distSq = maid.distanceToSqr(storagePos.getX() + 0.5, storagePos.getY() + 0.5, storagePos.getZ() + 0.5);
                        if (distSq < nearestDistSq) {
                            nearestDistSq = distSq;
                            nearest = storagePos;
                        }
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * 用寻路检查女仆是否能到达容器。
     * 容器通常是完整方块（箱子等），女仆无法站在其位置上，
     * 因此检查容器的相邻可站立位置和正上方位置。
     */
    private static boolean canMaidReachContainer(EntityMaid maid, BlockPos containerPos) {
        boolean canOpenDoor = maid.getConfigManager().isOpenDoor();
        boolean canOpenFenceGate = maid.getConfigManager().isOpenFenceGate();
        // 尝试多个候选目标位置
        BlockPos[] candidates = {
                containerPos.above(),
                containerPos.north(),
                containerPos.south(),
                containerPos.west(),
                containerPos.east()
        };

        for (BlockPos candidate : candidates) {
            // Accuracy 1 lets the path end up to one block short of the candidate, so canReach
            // alone is not enough. The end-node distance check below is also needed.
            Path path = maid.getNavigation().createPath(candidate, 1);
            if (path != null && path.canReach()) {
                // 使用 Path 的 end node 位置检查是否足够接近目标
                Node endNode = path.getEndNode();
                if (endNode != null) {
                    double dx = endNode.x + 0.5 - (containerPos.getX() + 0.5);
                    double dy = endNode.y + 0.5 - (containerPos.getY() + 0.5);
                    double dz = endNode.z + 0.5 - (containerPos.getZ() + 0.5);
                    // The end node may be at most sqrt(2) blocks from the container. An offset of
                    // (1,1,0) gives 2 and passes, but (1,1,1) gives 3 and fails.
                    if (dx * dx + dy * dy + dz * dz <= 2.0) {
                        // 检查路径是否被无法打开的木门/栅栏门阻挡
                        if (canOpenDoor && canOpenFenceGate || !pathBlockedByClosedDoorOrGate(maid, path, canOpenDoor, canOpenFenceGate)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static boolean pathBlockedByClosedDoorOrGate(EntityMaid maid, Path path, boolean canOpenDoor, boolean canOpenFenceGate) {
        // 门和栅栏门都能打开时不会被阻挡
        if (canOpenDoor && canOpenFenceGate) return false;
        if (!(maid.level() instanceof ServerLevel serverLevel)) return false;

        // The scan starts at the next node, so nodes the path has already passed are ignored. The
        // index is clamped at 0.
        for (int i = Math.max(path.getNextNodeIndex(), 0); i < path.getNodeCount(); i++) {
            Node node = path.getNode(i);
            if (node == null) continue;
            BlockState blockState = serverLevel.getBlockState(new BlockPos(node.x, node.y, node.z));
            if (blockState.getBlock() instanceof DoorBlock doorBlock) {
                // An open door never blocks. The continue stops a door block from also being
                // tested as a fence gate.
                if (!canOpenDoor && !doorBlock.isOpen(blockState)) return true;
                continue;
            }
            if (blockState.getBlock() instanceof FenceGateBlock) {
                if (!canOpenFenceGate && !blockState.getValue(FenceGateBlock.OPEN)) return true;
            }
        }
        return false;
    }

    private static boolean containerHasFood(Container container, EntityMaid maid) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            // A stack counts as food only if it has the FOOD component and getFoodProperties
            // returns non-null for this maid.
            if (!stack.isEmpty() && stack.has(DataComponents.FOOD) && stack.getFoodProperties(maid) != null) {
                return true;
            }
        }
        return false;
    }

    private static TileEntityPicnicMat resolvePicnicMatStorage(Level level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof TileEntityPicnicMat pm)) return null;
        BlockPos center = pm.getCenterPos();
        // A centre that is null or BlockPos.ZERO is treated as unset, and that mat is skipped.
        if (center == null || center.equals(BlockPos.ZERO)) return null;
        if (!(level.getBlockEntity(center) instanceof TileEntityPicnicMat centerPm)) return null;
        return centerPm;
    }

}
