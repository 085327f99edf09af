package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type;
import com.github.tartaricacid.touhoulittlemaid.entity.item.EntitySit;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {
    private static final Random RANDOM = new Random();
    private static final Map<UUID, LonelinessState> STATES = new HashMap<>();

    // ================== 卸载 / 登出清理 ==================

    /**
     * 玩家登出时：取消该玩家名下女仆的进行中事件。
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;

        // Iterates over a copy of the keys so the map can change during the loop without a
        // ConcurrentModificationException. Only maids in the player's current level are found;
        // maids in other dimensions keep their events.
        for (UUID maidId : new ArrayList<>(STATES.keySet())) {
            if (level.getEntity(maidId) instanceof EntityMaid maid && maid.isOwnedBy(player)) {
                cancelEventsOnUnloadOrLogout(maid);
            }
        }
    }

    /**
     * 女仆离开世界时：取消事件并移除状态。
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        // Must run before the removal below, because the cancel path looks the state up in STATES.
        cancelEventsOnUnloadOrLogout(maid);
        STATES.remove(maid.getUUID());
    }

    /**
     * 世界卸载时清空所有状态。
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) return;
        // Any server level unloading clears the states of maids in every dimension.
        STATES.clear();
    }

    private static void cancelEventsOnUnloadOrLogout(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state == null) return;

        long gameTime = maid.level().getGameTime();
        if (state.askFoodPhase > 0) {
            endAskFoodEvent(maid, state, false);
        }
        if (state.goToBedPhase > 0) {
            endGoToBedEvent(maid, state);
        }
        if (state.selfReliancePhase > 0) {
            endSelfRelianceEvent(maid, state, gameTime);
        }
        // Only these request types are cancelled here. Type 3 is checked again in
        // restoreSpeedAndExitEvents to restore its saved speed and work mode.
        if (state.activeRequestType == 1 || state.activeRequestType == 2 || state.activeRequestType == 3
                || state.activeRequestType == 6 || state.activeRequestType == 5) {
            cancelActiveRequest(maid, state);
        }
        restoreSpeedAndExitEvents(maid, state);
    }

    /**
     * 退出进行中的事件并恢复移动速度；速度仍为0时用保存过的最大速度兜底。
     */
    private static void restoreSpeedAndExitEvents(EntityMaid maid, LonelinessState state) {
        if (state == null) return;

        long gameTime = maid.level().getGameTime();
        if (state.chokeEventActive) {
            exitChokeEvent(maid, state);
        }
        if (state.askFoodPhase > 0) {
            endAskFoodEvent(maid, state, false);
        }
        if (state.guduAnimEndTick >= 0L) {
            interruptGuduAnim(maid, state);
        }
        if (state.goheiDanceEndTick >= 0L) {
            interruptGoheiDance(maid, state);
        }
        if (state.fearBaotouAnimEndTick >= 0L) {
            endFearEvent(maid, state);
        }
        if (state.thunderComfortPhase > 0) {
            interruptThunderComfortEvent(maid, state);
        }
        if (state.activeRequestType == 3) {
            if (state.savedSpeedForTailBrush > 0.0) {
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.savedSpeedForTailBrush);
            }
            state.activeRequestType = 0;
            state.requestingPlayerId = null;
            restoreWorkMode(maid, state);
        }
        if (state.selfReliancePhase > 0) {
            endSelfRelianceEvent(maid, state, gameTime);
        }

        // 速度仍为0：取各事件保存速度中的最大值
        if (maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED) <= 0.0) {
            double fallback = Math.max(state.chokeSavedSpeed,
                    Math.max(state.askFoodSavedSpeed,
                    Math.max(state.savedSpeed,
                    Math.max(state.savedSpeedForGoheiDance,
                    Math.max(state.fearBaotouSavedSpeed,
                    Math.max(state.thunderComfortSavedSpeed,
                    Math.max(state.savedSpeedForTailBrush, state.selfRelianceSavedSpeed)))))));
            if (fallback > 0.0) {
                maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(fallback);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        // PullearHandler 激活期间：只处理野女仆反击
        if (PullearHandler.isPullearActive(maid)) {
            handleWildMaidRetaliation(maid, event);
            return;
        }

        // WbhurtHandler 激活期间：只处理野女仆反击
        if (WbhurtHandler.isWbhurtActive(maid)) {
            handleWildMaidRetaliation(maid, event);
            return;
        }

        // 卡脖子期间：只处理野女仆反击
        if (isChokeActive(maid)) {
            handleWildMaidRetaliation(maid, event);
            return;
        }

        // HangMaidHandler 激活期间：只处理野女仆反击
        if (HangMaidHandler.isHangActive(maid)) {
            handleWildMaidRetaliation(maid, event);
            return;
        }

        // HangTypeHandler 激活期间：只处理野女仆反击
        if (HangTypeHandler.isHangTypeActive(maid)) {
            handleWildMaidRetaliation(maid, event);
            return;
        }

        UUID maidId = maid.getUUID();
        LonelinessState state = STATES.get(maidId);

        // 任务中被攻击时中断当前任务
        if (state != null && state.activeRequestType != 0) {
            cancelActiveRequest(maid, state);
        }

        // ASK_FOOD 第二阶段被攻击：结束事件
        if (state != null && state.askFoodPhase == 2) {
            endAskFoodEvent(maid, state, false);
        }

        // SNACK_CABINET(零食柜)被攻击：退出事件
        if (state != null && state.snackCabinetPhase > 0) {
            exitSnackCabinetEvent(maid, state);
        }

        // THUNDER_COMFORT(雷声安慰)被攻击：中断事件
        if (state != null && state.thunderComfortPhase > 0) {
            interruptThunderComfortEvent(maid, state);
        }

        // SELF_RELIANCE(自立自强)被攻击：被玩家攻击时，10 tick 后进入恐慌阶段
        if (state != null && state.selfReliancePhase > 0) {
            DamageSource source = event.getSource();
            Entity attacker = source.getEntity();
            if (attacker instanceof Player) {
                if (state.selfReliancePanicPhase == 0) {
                    state.selfReliancePanicPendingTick = ((ServerLevel) maid.level()).getGameTime() + 10L;
                    state.selfReliancePanicAttackerId = attacker.getUUID();
                }
            } else {
                // 非玩家攻击：结束 SELF_RELIANCE 事件
                endSelfRelianceEvent(maid, state, ((ServerLevel) maid.level()).getGameTime());
            }
        }
        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        // 确保状态存在
        if (state == null) {
            state = STATES.computeIfAbsent(maidId, k -> {
                LonelinessState s = new LonelinessState();
                s.lastSeenOwnerTick = gameTime;
                return s;
            });
        }

        // GO_TO_BED 第二阶段被玩家攻击：进入逃跑
        if (state.goToBedPhase == 2 && state.goToBedFleeEndTick < 0) {
            DamageSource goToBedSource = event.getSource();
            Entity goToBedAttacker = goToBedSource.getEntity();
            if (goToBedAttacker instanceof Player) {
                enterGoToBedFlee(maid, state, goToBedAttacker, gameTime);
                return;
            }
        }

        // 坤(108)动画期间被玩家攻击：打断动画
        if (state.kunAnimEndTick >= 0 || maid.animationId == 108) {
            Entity kunAttacker = event.getSource().getEntity();
            if (kunAttacker instanceof Player) {
                interruptKunEvent(maid, state);
            }
        }

        // 野女仆反击处理
        handleWildMaidRetaliation(maid, event);

        // 被手持钻石剑的玩家攻击：播放被打头动画(103)
        if (!ModConfig.CONFIG.hitBaotouEnabled.get()) return;
        // The duration is in seconds, and zero or less disables the reaction. For example, 3 s
        // gives an end tick of now + 60.
        int duration = ModConfig.CONFIG.hitBaotouAnimationDurationSeconds.get();
        if (duration <= 0) return;

        DamageSource source = event.getSource();
        Entity attacker = source.getEntity();
        if (!(attacker instanceof Player player)) return;

        if (player.getMainHandItem().is(Items.DIAMOND_SWORD)) {
            maid.animationId = 103;
            // The record time uses wall-clock milliseconds, while end ticks use game time.
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 103));
            state.hitBaotouAnimEndTick = gameTime + (long) duration * 20L;

            Component msg = Component.literal("好疼啊主人...请不要打我( ; ω ; )...");
            broadcastMessage(maid, msg);
            showChatBubble(maid, msg);
        }
    }

    // ================== 女仆死亡掉落 ==================

    @SubscribeEvent
    public static void onMaidDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        // 死亡时恢复速度并退出事件
        restoreSpeedAndExitEvents(maid, STATES.get(maid.getUUID()));

        // 处理掉落物
        if (ModConfig.CONFIG.maidDeathDropsEnabled.get()) {
            List<? extends String> items = ModConfig.CONFIG.maidDeathDropsItems.get();
            for (String itemId : items) {
                // Malformed ids and unregistered items are skipped. Each entry drops one item, so
                // a repeated id drops several.
                ResourceLocation id = ResourceLocation.tryParse(itemId);
                if (id == null) continue;
                BuiltInRegistries.ITEM.getOptional(id).ifPresent(item ->
                        maid.spawnAtLocation(new ItemStack(item), 0));
            }
        }

        // 玩家杀死女仆：通知范围内目击的女仆
        net.minecraft.world.entity.Entity killer = event.getSource().getEntity();
        if (killer instanceof Player killerPlayer) {
            double witnessRange = ModConfig.CONFIG.witnessKillRange.get();
            // A range of zero or less turns witness notification off.
            if (witnessRange > 0) {
                witnessPlayerAction((ServerLevel) maid.level(), killerPlayer, maid, witnessRange);
            }
        }
    }

    // ================== KUN 事件打断 ==================

    /**
     * 中断坤(108)动画，只恢复动画状态。
     */
    private static void interruptKunEvent(EntityMaid maid, LonelinessState state) {
        // 停止计时
        state.kunAnimEndTick = -1L;

        // 恢复动画状态
        if (maid.animationId == 108) {
            // 处于 maidsit 时恢复 102，否则恢复 0
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
    }

    // ================== CHOKE_EVENT ==================

    /**
     * 检查女仆是否处于卡脖子(CHOKE_EVENT)状态。
     */
    public static boolean isChokeActive(EntityMaid maid) {
        // Always false on the client, where STATES is never filled.
        if (maid == null || maid.level().isClientSide()) return false;
        LonelinessState state = STATES.get(maid.getUUID());
        return state != null && state.chokeEventActive;
    }

    /**
     * 女仆卡脖子状态时，禁止受击击退效果。
     */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // Cancelling knockback keeps the maid held in front of the player while the choke damages
        // her.
        if (event.getEntity() instanceof EntityMaid maid && isChokeActive(maid)) {
            event.setCanceled(true);
        }
    }

    /**
     * 切换卡脖子状态。
     */
    public static void toggleChokeEvent(EntityMaid maid, ServerPlayer player) {
        if (maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.chokeEventEnabled.get()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        LonelinessState state = STATES.get(maidId);
        if (state == null) {
            state = STATES.computeIfAbsent(maidId, k -> {
                LonelinessState s = new LonelinessState();
                s.lastSeenOwnerTick = gameTime;
                return s;
            });
        }

        if (state.chokeEventActive) {
            // 已被卡脖子，退出事件
            exitChokeEvent(maid, state);
        } else {
            // 进入卡脖子事件
            enterChokeEvent(maid, state, player, gameTime);
        }
    }

    /**
     * 取消卡脖子事件。
     */
    public static void cancelChokeEvent(EntityMaid maid) {
        LonelinessState state = STATES.get(maid.getUUID());
        if (state != null && state.chokeEventActive) {
            exitChokeEvent(maid, state);
        }
    }

    /**
     * 进入卡脖子事件。
     */
    private static void enterChokeEvent(EntityMaid maid, LonelinessState state, ServerPlayer player, long gameTime) {
        // 打断其他事件
        HangMaidHandler.releaseHang(maid);
        HangTypeHandler.releaseHangType(maid);
        CompanionHandler.cancelCompanion(maid);
        ComfortOwnerHandler.cancelComfortOwner(maid);
        BegFoodHandler.cancelBegFood(maid);
        SleepWithYouHandler.cancelSleepWithYou(maid);
        MercyHandler.cancelMercy(maid);
        MaidBellHandler.cancelBegging(maid);
        MaidBellHandler.cancelLostBell(maid);
        MaidBellHandler.cancelPullback(maid);
        cancelSleepHungerSadEvents(maid);

        state.chokeEventActive = true;
        state.chokePlayerUUID = player.getUUID();

        // 保存速度并归零
        state.chokeSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);

        // 传送到玩家面前
        Vec3 look = player.getLookAngle().normalize();
        double tpX = player.getX() + look.x;
        double tpY = player.getY();
        double tpZ = player.getZ() + look.z;
        maid.teleportTo(tpX, tpY, tpZ);
        maid.getNavigation().stop();

        // 播放卡脖子动画（118），Flatten 激活时不播放
        if (!FlattenHandler.isFlattenActive(maid)) {
            maid.animationId = 118;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 118));
        }

        // 重置计时器
        state.chokeLastDamageTick = gameTime;
        state.chokeLastSpeechTick = gameTime;
        state.chokeLastLoadingSoundTick = gameTime;
        LoadingMiddleSounds.playRandom(maid);

        // 立即说一句话
        String rawText = CHOKE_MESSAGES[RANDOM.nextInt(CHOKE_MESSAGES.length)];
        broadcastMessage(maid, Component.literal(rawText));
        showChatBubble(maid, Component.literal(rawText));

        // 扣2心
        MaidStatsHandler.addHeart(maid, -2);

        // 通知范围内目击的女仆
        double witnessRange = ModConfig.CONFIG.witnessKillRange.get();
        if (witnessRange > 0) {
            witnessPlayerAction((ServerLevel) maid.level(), player, maid, witnessRange);
        }
    }

    /**
     * 退出卡脖子事件。恢复移动速度和动画。
     */
    private static void exitChokeEvent(EntityMaid maid, LonelinessState state) {
        state.chokeEventActive = false;
        state.chokePlayerUUID = null;
        state.chokeLastDamageTick = -1L;
        state.chokeLastSpeechTick = -1L;
        state.chokeLastLoadingSoundTick = -1L;

        // 恢复移动速度
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.chokeSavedSpeed);

        // 恢复动画（仅在卡脖子动画还在播放时才清除，防止覆盖其他动画）
        if (maid.animationId == 118) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    /**
     * 卡脖子事件每tick管理。
     * - 保持在玩家面前并禁止移动
     * - 定时扣血
     * - 定时说随机话
     * - 每4秒播放一段 loadingMiddle 语音
     * - 功能关闭、女仆死亡、玩家不在或死亡时退出
     */
    private static void manageChokeEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (!state.chokeEventActive) return;

        // 功能关闭时自动退出
        if (!ModConfig.CONFIG.chokeEventEnabled.get()) {
            exitChokeEvent(maid, state);
            return;
        }

        // 女仆死亡时自动退出
        if (!maid.isAlive()) {
            exitChokeEvent(maid, state);
            return;
        }

        // 玩家UUID无效时退出
        if (state.chokePlayerUUID == null) {
            exitChokeEvent(maid, state);
            return;
        }
        // The player is looked up in the maid's level, so a player in another dimension counts as
        // gone.
        Player player = maid.level().getPlayerByUUID(state.chokePlayerUUID);
        if (player == null || !player.isAlive()) {
            // 玩家不在当前世界或已死亡时退出
            exitChokeEvent(maid, state);
            return;
        } else {
            // 保持卡脖子动画（Flatten 激活时不播放）
            if (!FlattenHandler.isFlattenActive(maid) && maid.animationId != 118) {
                maid.animationId = 118;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 118));
            }

            maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.0);
            maid.getNavigation().stop();

            Vec3 look = player.getLookAngle().normalize();
            double tpX = player.getX() + look.x;
            double tpY = player.getY();
            double tpZ = player.getZ() + look.z;
            // 0.25 is the squared distance, so she is only teleported when more than half a block
            // off the target. This avoids a teleport every tick.
            if (maid.distanceToSqr(tpX, tpY, tpZ) > 0.25) {
                maid.teleportTo(tpX, tpY, tpZ);
            }
        }

        // 定时扣血
        int damageIntervalTicks = ModConfig.CONFIG.chokeEventDamageIntervalSeconds.get() * 20;
        if (damageIntervalTicks > 0 && gameTime - state.chokeLastDamageTick >= damageIntervalTicks) {
            state.chokeLastDamageTick = gameTime;
            int damageAmount = ModConfig.CONFIG.chokeEventDamageAmount.get();
            // This damage goes back through onLivingDamage, where the active choke limits handling
            // to wild-maid retaliation, so the choke does not cancel its own requests or events.
            maid.hurt(maid.damageSources().generic(), damageAmount);
            // Clears the hurt flash from the damage just dealt.
            maid.hurtTime = 0; // 清除受击动画
            if (!maid.isAlive()) {
                exitChokeEvent(maid, state);
                return;
            }
        }

        // 定时说话
        int speechCooldownTicks = ModConfig.CONFIG.chokeEventSpeechCooldownSeconds.get() * 20;
        if (speechCooldownTicks > 0 && gameTime - state.chokeLastSpeechTick >= speechCooldownTicks) {
            state.chokeLastSpeechTick = gameTime;
            String rawText = CHOKE_MESSAGES[RANDOM.nextInt(CHOKE_MESSAGES.length)];
            broadcastMessage(maid, Component.literal(rawText));
            showChatBubble(maid, Component.literal(rawText));
        }

        // 每4秒播放 loadingMiddle 随机一段语音
        if (gameTime - state.chokeLastLoadingSoundTick >= 4 * 20L) {
            state.chokeLastLoadingSoundTick = gameTime;
            LoadingMiddleSounds.playRandom(maid);
        }
    }

    // ================== 黑暗减心 ==================

    /**
     * 判断女仆是否坐在野餐垫上。
     */
    private static boolean isSittingOnPicnicMat(EntityMaid maid) {
        Entity ridden = maid.getVehicle();
        return ridden instanceof EntitySit sit && Type.ON_HOME_MEAL.getTypeName().equals(sit.getJoyType());
    }

    /**
     * 判断女仆是否坐在五子棋棋盘上。
     */
    private static boolean isSittingOnBoardGame(EntityMaid maid) {
        Entity ridden = maid.getVehicle();
        return ridden instanceof EntitySit sit && Type.GOMOKU.getTypeName().equals(sit.getJoyType());
    }

    /**
     * 黑暗减心：坐在野餐垫或棋盘上时不触发；
     * 否则亮度<=3且冷却结束时扣2心。
     */
    private static void tryTriggerDarknessHeartDecrease(EntityMaid maid, LonelinessState state, long gameTime) {
        // 坐在野餐垫上则不触发
        if (isSittingOnPicnicMat(maid)) return;

        // 坐在棋盘上则不触发
        if (isSittingOnBoardGame(maid)) return;

        // 检查亮度
        BlockPos pos = BlockPos.containing(maid.getX(), maid.getEyeY(), maid.getZ());
        int sky = maid.level().getLightEngine().getLayerListener(LightLayer.SKY).getLightValue(pos);
        int block = maid.level().getLightEngine().getLayerListener(LightLayer.BLOCK).getLightValue(pos);
        int brightness = Math.max(sky, block);
        // Only brightness 0 to 3 counts as dark.
        if (brightness >= 4) return;

        // 检查冷却
        int cooldownTicks = ModConfig.CONFIG.darknessHeartCooldownSeconds.get() * 20;
        // A negative end means the cooldown has never run. A 60 s cooldown blocks triggering for
        // 1200 ticks.
        if (state.darknessHeartCooldownEnd >= 0 && gameTime < state.darknessHeartCooldownEnd) return;

        // 触发减心
        state.darknessHeartCooldownEnd = gameTime + cooldownTicks;
        MaidStatsHandler.addHeart(maid, -2);

        // 播放粉色气泡和聊天广播
        String rawText = DARKNESS_HEART_MESSAGES[RANDOM.nextInt(DARKNESS_HEART_MESSAGES.length)];
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));
    }
}
