package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    private static final Random RANDOM = new Random();

    private static void enterGoToBedFlee(EntityMaid maid, LonelinessState state, net.minecraft.world.entity.Entity attacker, long gameTime) {
        // 跳起（退出座姿）
        maid.setInSittingPose(false);
        // 说歉意话
        String rawText = GO_TO_BED_APOLOGY_MESSAGES[RANDOM.nextInt(GO_TO_BED_APOLOGY_MESSAGES.length)];
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));
        // 计算逃离目标：沿攻击者反方向，距离由配置决定
        double fleeDistance = ModConfig.CONFIG.goToBedFleeDistance.get();
        // 计算反方向
        double dx = maid.getX() - attacker.getX();
        double dz = maid.getZ() - attacker.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // If maid and attacker are at nearly the same spot, dividing by the tiny distance would
        // blow up the vector, so a fixed +X direction is used instead.
        if (dist > 0.001) {
            dx /= dist;
            dz /= dist;
        } else {
            // 重合时使用默认方向
            dx = 1.0;
            dz = 0.0;
        }
        // The target is measured from the attacker, not from the maid. With a maid 3 blocks east
        // and a flee distance of 16, the target is 16 east of the attacker, so the maid runs 13
        // more blocks.
        double targetX = attacker.getX() + dx * fleeDistance;
        double targetZ = attacker.getZ() + dz * fleeDistance;
        state.goToBedFleeTargetX = targetX;
        state.goToBedFleeTargetZ = targetZ;
        // 初始化逃离子阶段为"跑动"
        state.goToBedFleeSubPhase = 1;
        // Cast to long before multiplying so large configured durations cannot overflow int. For
        // example, 10 seconds becomes an end tick 200 ticks ahead.
        state.goToBedFleeEndTick = gameTime + (long) ModConfig.CONFIG.goToBedFleeDurationSeconds.get() * 20L;
        state.goToBedFleeCircleStartTick = -1L;
        // 开始跑动
        maid.getNavigation().moveTo(targetX, maid.getY(), targetZ, 0.6);
    }

    private static void manageGoToBedFlee(EntityMaid maid, LonelinessState state, long gameTime) {
        // A negative end tick means no flee is in progress. The end routine sets it back to -1.
        if (state.goToBedFleeEndTick < 0) return;

        if (gameTime >= state.goToBedFleeEndTick) {
            // 逃离时间到，取消逃离，恢复正常
            endGoToBedEvent(maid, state);
            return;
        }

        if (state.goToBedFleeSubPhase == 1) {
            // 跑动子阶段：检查是否到达目标
            double distSq = maid.distanceToSqr(state.goToBedFleeTargetX, maid.getY(), state.goToBedFleeTargetZ);
            // 4.0 is a squared distance, so running ends within 2 blocks of the target.
            if (distSq <= 4.0) { // 到达目标附近
                // 切换到绕圈子阶段
                maid.getNavigation().stop();
                state.goToBedFleeSubPhase = 2;
                state.goToBedFleeCircleStartTick = gameTime;
                state.goToBedFleeCircleCenterX = maid.getX();
                state.goToBedFleeCircleCenterZ = maid.getZ();
            } else {
                // 继续向目标移动
                maid.getNavigation().moveTo(state.goToBedFleeTargetX, maid.getY(), state.goToBedFleeTargetZ, 0.6);
            }
        } else if (state.goToBedFleeSubPhase == 2) {
            // 绕圈子阶段：围绕中心持续绕圈，直到逃离时间结束
            long elapsedCircle = gameTime - state.goToBedFleeCircleStartTick;
            // 半径2.0，每10tick转一圈
            double angle = (elapsedCircle % 10) * (2.0 * Math.PI / 10.0);
            double circleX = state.goToBedFleeCircleCenterX + Math.cos(angle) * 2.0;
            double circleZ = state.goToBedFleeCircleCenterZ + Math.sin(angle) * 2.0;
            maid.getNavigation().moveTo(circleX, maid.getY(), circleZ, 0.6);
        }
    }

    /**
     * Returns every go-to-bed field to its idle value. It is called both on flee timeout and when
     * loneliness interrupts the event.
     */
    private static void endGoToBedEvent(EntityMaid maid, LonelinessState state) {
        state.goToBedPhase = 0;
        state.goToBedTargetPos = null;
        state.goToBedSearchStartTick = -1L;
        state.goToBedLastTalkTick = -1L;
        state.goToBedFleeEndTick = -1L;
        state.goToBedFleeSubPhase = 0;
        state.goToBedFleeCircleStartTick = -1L;
        maid.setInSittingPose(false);
        maid.getNavigation().stop();
        // 恢复工作模式
        restoreWorkMode(maid, state);
    }

    /**
     * Loneliness takes priority. It clears pending expressions, ends every running event, and then
     * plays its own animation and message.
     */
    private static void enterLoneliness(EntityMaid maid, LonelinessState state, long gameTime) {
        state.isLonely = true;
        state.lastSpeakTick = gameTime;
        // This flag is written to persistent data, so it is stored with the entity. Leaving
        // loneliness removes it again.
        maid.getPersistentData().putBoolean("maid_cute_activity:lonely", true);
        maid.setBegging(false);
        state.beggingEndTick = -1L;
        // 清除其他表情进行中的状态，避免残留
        state.hiGreetEndTick = -1L;
        state.yaowbAnimEndTick = -1L;
        state.petHeadAnimEndTick = -1L;
        state.tailBitePhase = 0;
        state.tailBiteAnimEndTick = -1L;
        state.sadEventAnimEndTick = -1L;
        // 若恐惧抱头动画仍在进行，清除并恢复速度
        if (state.fearBaotouAnimEndTick >= 0) {
            // Put back the speed the fear animation had saved before clearing it, so the maid does
            // not keep the altered speed.
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.fearBaotouSavedSpeed);
            state.fearBaotouAnimEndTick = -1L;
        }
        // === 孤独事件优先级：总是打断所有正在进行的事件/请求 ===

        // 如果正在逃跑中，结束逃离
        if (state.escapeEventPhase > 0) {
            endEscapeEvent(maid, state);
        }

        // 如果正在雷雨避难中，停止移动、恢复速度、重置动画和状态
        if (state.thunderComfortPhase > 0) {
            state.thunderComfortPhase = 0;
            maid.getNavigation().stop();
            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.thunderComfortSavedSpeed);
            // Reset only if the thunder animation is still showing, so another animation is not
            // overwritten. In maidsit it returns to 102 instead of 0.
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
        // 重置雷雨避难阶段的子状态变量
        state.thunderComfortLookingForBed = false;
        state.thunderComfortBedSearchLastTalkTick = -1L;

        // 如果噎住事件正在进行中，退出
        if (state.chokeEventActive) {
            exitChokeEvent(maid, state);
        }

        // 如果正在请求食物(askFood)，取消并结束
        if (state.askFoodPhase > 0) {
            endAskFoodEvent(maid, state, false);
        }

        // 如果正在查看零食柜(snackCabinet)，退出该事件
        if (state.snackCabinetPhase > 0) {
            exitSnackCabinetEvent(maid, state);
        }

        // 如果正在gotobed中，结束（恢复workTask）
        if (state.goToBedPhase > 0) {
            endGoToBedEvent(maid, state);
        }

        // 如果正在自力更生事件中，结束该事件
        if (state.selfReliancePhase > 0) {
            endSelfRelianceEvent(maid, state, gameTime);
        }

        // 清除可能残留的savedWorkTask
        state.savedWorkTask = null;

        // 记录孤独开始时间
        MaidStatsHandler.onLonelinessEnter(maid, gameTime);

        // 范围内没有其他女仆时，额外调整心情值（带冷却）
        {
            double noOtherMaidRange = ModConfig.CONFIG.heartLonelinessNoOtherMaidRange.get();
            boolean hasOtherMaidNearby = hasOtherMaidNearby(maid, noOtherMaidRange);
            if (!hasOtherMaidNearby) {
                MaidStatsHandler.MaidStats stats = MaidStatsHandler.getOrCreateStats(maid);
                int cooldownTicks = ModConfig.CONFIG.heartLonelinessNoOtherMaidCooldownSeconds.get() * 20;
                // A negative cooldown end means the bonus has never fired. Otherwise it fires once
                // the cooldown tick is reached.
                if (stats.heartLonelinessNoOtherMaidCooldownEnd < 0 || gameTime >= stats.heartLonelinessNoOtherMaidCooldownEnd) {
                    int extraDelta = ModConfig.CONFIG.heartLonelinessNoOtherMaidDelta.get();
                    // Heart stays within 0..100. For example, 95 plus a delta of 10 gives 100.
                    stats.heart = Math.clamp(stats.heart + extraDelta, 0, 100);
                    stats.heartLonelinessNoOtherMaidCooldownEnd = gameTime + cooldownTicks;
                }
            }
        }

        // 播放孤独动画
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            // 如果孤独动画正在播放，先打断并恢复速度，再重新播放
            if (state.guduAnimEndTick >= 0) {
                interruptGuduAnim(maid, state);
            }

            int guduDuration = ModConfig.CONFIG.guduAnimationDurationSeconds.get();
            if (guduDuration > 0 && canPlayGuduAnim(maid)) {
                // 如果清洗表情(cleanwb)正在进行中，跳过孤独动画
                if (state.cleanwbAnimEndTick < 0) {
                    // 保存当前速度并设为0
                    state.savedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
                    maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
                    // 播放孤独动画
                    maid.animationId = 101;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 101));
                    state.guduAnimEndTick = gameTime + guduDuration * 20L;
                }
            }
        }

        applyLonelinessEffects(maid);

        Component msg = LONELY_MESSAGES.get(RANDOM.nextInt(LONELY_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);
    }

    private static void applyLonelinessEffects(EntityMaid maid) {
        // Config levels count from 1 while effect amplifiers count from 0, so level 1 gives
        // amplifier 0.
        int slownessAmplifier = ModConfig.CONFIG.slownessLevel.get() - 1;
        int weaknessAmplifier = ModConfig.CONFIG.weaknessLevel.get() - 1;
        // A duration of -1 makes the effect infinite. Otherwise seconds are converted at 20 ticks
        // each.
        int duration = ModConfig.CONFIG.effectIsInfinite.get() ? -1 : ModConfig.CONFIG.effectDurationSeconds.get() * 20;

        maid.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, duration, slownessAmplifier));
        maid.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, duration, weaknessAmplifier));
    }

    /**
     * Undoes the loneliness state, then greets the owner with a message, a heart particle and an
     * optional begging pose.
     */
    private static void exitLoneliness(EntityMaid maid, LonelinessState state, LivingEntity owner, long gameTime) {
        state.isLonely = false;
        maid.getPersistentData().remove("maid_cute_activity:lonely");

        // 如果正在播放孤独动画，恢复速度并退出动画
        if (state.guduAnimEndTick >= 0) {
            interruptGuduAnim(maid, state);
        }

        maid.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
        maid.removeEffect(MobEffects.WEAKNESS);

        // 记录孤独结束时间
        MaidStatsHandler.onLonelinessExit(maid, gameTime);

        Component msg = WELCOME_MESSAGES.get(RANDOM.nextInt(WELCOME_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);

        maid.getLookControl().setLookAt(owner);
        NetworkHandler.sendToNearby(maid, new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));

        // 短暂进入乞求姿态
        int beggingDuration = ModConfig.CONFIG.beggingDurationSeconds.get();
        // A begging duration of 0 or less skips the begging pose entirely.
        if (beggingDuration > 0) {
            maid.setBegging(true);
            state.beggingEndTick = gameTime + beggingDuration * 20L;
        }

    }

    // ==================== 工具与辅助方法 ====================

    private static void showChatBubble(EntityMaid maid, Component msg) {
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(msg));
    }

    private static void showPinkChatBubble(EntityMaid maid, String text) {
        Component pinkMsg = Component.literal(text).withColor(0xFF69B4);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pinkMsg));
    }

    private static void showRedChatBubble(EntityMaid maid, String text) {
        Component redMsg = Component.literal(text).withColor(0xFF0000);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(redMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, 400.0);
    }

    // 从上往下找到第一个有碰撞的方块，返回其顶面高度
    private static double findTopSolidBlockY(net.minecraft.server.level.ServerLevel level, double x, double z, double fromY) {
        // The scan starts one block above ceil(fromY), capped at the highest buildable Y. For
        // fromY 64.3 it starts at 66.
        int startY = Math.min(level.getMaxBuildHeight() - 1, (int) Math.ceil(fromY) + 1);
        for (int y = startY; y >= level.getMinBuildHeight(); y--) {
            BlockPos pos = BlockPos.containing(x, y, z);
            if (!level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
                // The collision block at y has its top face at y + 1.
                return y + 1.0; // 方块面顶部
            }
        }
        // If no colliding block is found down to the world floor, the input height is returned
        // unchanged.
        return fromY; // 找不到则返回原Y
    }

    private static boolean canPlayGuduAnim(EntityMaid maid) {
        // Gudu is not played while sitting or swimming.
        if (maid.isMaidInSittingPose()) return false;
        if (maid.isVisuallySwimming()) return false;
        return true;
    }

    // 查找指定范围内主手持钻石剑的玩家
    private static Player findPlayerHoldingDiamondSword(EntityMaid maid, double range) {
        // Squared distances are compared to avoid a square root per player.
        double rangeSq = range * range;
        for (Player player : maid.level().players()) {
            if (player.isAlive() && maid.distanceToSqr(player) <= rangeSq) {
                if (player.getMainHandItem().is(net.minecraft.world.item.Items.DIAMOND_SWORD)) {
                    // Returns the first matching player in the level's list, not the nearest one.
                    return player;
                }
            }
        }
        return null;
    }

    // 打断孤独动画：恢复速度、退出动画
    private static void interruptGuduAnim(EntityMaid maid, LonelinessState state) {
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeed);
        // In maidsit the animation is left as is, but speed is still restored and the end tick
        // still cleared.
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
        state.guduAnimEndTick = -1L;
    }

    // 打断yaowb动画：退出动画
    private static void interruptYaowbAnim(EntityMaid maid, LonelinessState state) {
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
        state.yaowbAnimEndTick = -1L;
    }

    // 退出摸头animation
    private static void restorePetHeadAnim(EntityMaid maid, LonelinessState state) {
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        } else {
            maid.animationId = 102;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 102));
        }
        state.petHeadAnimEndTick = -1L;
    }

    // 退出拥抱animation
    private static void restoreHugAnim(EntityMaid maid, LonelinessState state) {
        if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        } else {
            maid.animationId = 102;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 102));
        }
        state.hugAnimEndTick = -1L;
    }
}
