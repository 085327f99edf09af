package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

// 孤独状态机: 主人长时间不在附近 -> 进入孤独，孤独期间定时发送台词；主人回到范围内 -> 退出孤独。
@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {

    private static final Random RANDOM = new Random();
    /**
     * Per-maid state keyed by UUID. An entry lives until the maid dies or is no longer found in
     * any loaded level.
     */
    private static final Map<UUID, LonelinessState> STATES = new HashMap<>();

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }
        ServerLevel serverLevel = (ServerLevel) maid.level();
        UUID maidId = maid.getUUID();
        long gameTime = serverLevel.getGameTime();

        // 定期清理已不存在于任何维度的女仆状态
        if (gameTime % 200 == 0) {
            // Runs on every maid whose tick lands on a multiple of 200 (10 s), so several maids
            // may sweep in the same tick. An entry is dropped when its UUID is not found as an
            // entity in any loaded level, which includes maids that are only unloaded. After
            // reload, only the lonely flag comes back, through the persistent-data check further
            // down.
            STATES.entrySet().removeIf(e -> {
                for (ServerLevel lvl : serverLevel.getServer().getAllLevels()) {
                    if (lvl.getEntity(e.getKey()) != null) return false;
                }
                return true;
            });
        }

        // A dead maid's state is removed right away, without waiting for the periodic sweep.
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        // flatten 期间: 跳过其它逻辑，仅继续推进 choke 事件
        if (FlattenHandler.isFlattenActive(maid)) {
            LonelinessState flatState = STATES.get(maidId);
            if (flatState != null) {
                manageChokeEvent(maid, flatState, gameTime);
            }
            return;
        }

        // pullear 受伤状态: 跳过其它事件，仅继续推进野女仆战斗
        if (PullearHandler.isPullearActive(maid)) {
            LonelinessState pulState = STATES.get(maidId);
            if (pulState != null && !FlattenHandler.isFlattenActive(maid)) {
                manageWildMaidCombat(maid, pulState, gameTime);
            }
            return;
        }
        // wbhurt 受伤状态: 与 pullear 处理一致
        if (WbhurtHandler.isWbhurtActive(maid)) {
            LonelinessState wbState = STATES.get(maidId);
            if (wbState != null && !FlattenHandler.isFlattenActive(maid)) {
                manageWildMaidCombat(maid, wbState, gameTime);
            }
            return;
        }
        // 夜晚狼袭期间跳过其它逻辑
        if (NightRaidHandler.isNightRaidActive(maid)) {
            return;
        }
        if (BrushHandler.isBrushActive(maid)) {
            return;
        }
        if (HoldHandHandler.isHoldHandActive(maid)) {
            return;
        }
        if (BrushRequestHandler.isBrushRequestActive(maid)) {
            return;
        }
        if (GiftHandler.isGiftActive(maid)) {
            return;
        }

        // 雷雨安慰事件的触发判定在 hang/hang_type/leash 之外独立执行
        if (!HangMaidHandler.isHangActive(maid) && !HangTypeHandler.isHangTypeActive(maid)
                && !LeashHandler.isLeashActive(maid)) {
            // The seed of lastSeenOwnerTick = gameTime matters. Without it, a fresh state would
            // measure absence from tick 0; at gameTime 1,000,000 the elapsed time would already
            // exceed any timeout and the maid would turn lonely on her first tick.
            LonelinessState thunderState = STATES.computeIfAbsent(maidId, k -> {
                LonelinessState s = new LonelinessState();
                s.lastSeenOwnerTick = gameTime;
                return s;
            });
            // Thunder comfort is only considered every 5 s, while not lonely and with a living
            // owner.
            if (gameTime % 100 == 0 && !thunderState.isLonely) {
                LivingEntity thunderOwner = maid.getOwner();
                if (thunderOwner != null && thunderOwner.isAlive()) {
                    tryTriggerThunderComfortEvent(maid, thunderState, gameTime);
                }
            }
        }
        if (CompanionHandler.isCompanionActive(maid)) {
            // 陪睡角色: 仅处理摸头/拥抱
            LonelinessState compState = STATES.get(maidId);
            if (compState == null) {
                compState = STATES.computeIfAbsent(maidId, k -> new LonelinessState());
            }
            managePetHeadAndHugWhileCompanionSleeping(maid, compState, gameTime);
            return;
        }
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) {
            // 哄睡角色: 与陪睡角色行为一致
            LonelinessState swState = STATES.get(maidId);
            if (swState == null) {
                swState = STATES.computeIfAbsent(maidId, k -> new LonelinessState());
            }
            managePetHeadAndHugWhileCompanionSleeping(maid, swState, gameTime);
            return;
        }
        if (FleeHandler.isFleeActive(maid)) {
            return;
        }
        if (EscapeAttackHandler.isEscapeAttackActive(maid)) {
            return;
        }
        if (HangMaidHandler.isHangActive(maid)) {
            return;
        }
        if (HangTypeHandler.isHangTypeActive(maid)) {
            return;
        }
        if (MercyHandler.isMercyActive(maid)) {
            return;
        }
        if (MaidBellHandler.isBeggingActive(maid)) {
            return;
        }
        if (MaidBellHandler.isLostBellActive(maid)) {
            return;
        }
        if (MaidBellHandler.isPullbackActive(maid)) {
            return;
        }
        if (BegFoodHandler.isBegFoodActive(maid)) {
            return;
        }
        if (EatTogetherHandler.isEatTogetherActive(maid)) {
            return;
        }
        if (ComfortOwnerHandler.isComfortOwnerActive(maid)) {
            return;
        }
        // A leashed maid gets no state here. Nothing below runs unless the thunder block or an
        // earlier tick created one. Requests and the gohei dance pause while she is lonely.
        if (LeashHandler.isLeashActive(maid)) {
            // 被牵角色: 仅推进 choke、战斗、清洗伤口动画、摸头/拥抱以及主动请求和御币舞
            LonelinessState leashState = STATES.get(maidId);
            if (leashState != null) {
                manageChokeEvent(maid, leashState, gameTime);
                manageWildMaidCombat(maid, leashState, gameTime);
                manageCleanwbAnimation(maid, leashState, gameTime);
                if ((Boolean) ModConfig.CONFIG.petHeadEnabled.get()) {
                    // A negative end tick means no window is open. The first tick that sees 105
                    // opens a 52-tick (2.6 s) window, and later ticks with 105 do not extend it.
                    if (maid.animationId == 105 && leashState.petHeadAnimEndTick < 0) {
                        leashState.petHeadAnimEndTick = gameTime + 52; // 摸头动画 52 ticks
                    }
                    if (leashState.petHeadAnimEndTick >= 0) {
                        if (gameTime >= leashState.petHeadAnimEndTick) {
                            restorePetHeadAnim(maid, leashState);
                        } else {
                            // 动画期间每 tick 重设视线朝向主人
                            LivingEntity petHeadOwner = maid.getOwner();
                            if (petHeadOwner != null && petHeadOwner.isAlive()) {
                                maid.getLookControl().setLookAt(petHeadOwner);
                            }
                        }
                    }
                }
                if ((Boolean) ModConfig.CONFIG.hugEnabled.get()) {
                    if (maid.animationId == 106 && leashState.hugAnimEndTick < 0) {
                        leashState.hugAnimEndTick = gameTime + 50; // 拥抱动画 50 ticks
                    }
                    if (leashState.hugAnimEndTick >= 0) {
                        if (gameTime >= leashState.hugAnimEndTick) {
                            restoreHugAnim(maid, leashState);
                        } else {
                            // 动画期间每 tick 重设视线朝向主人
                            LivingEntity hugOwner = maid.getOwner();
                            if (hugOwner != null && hugOwner.isAlive()) {
                                maid.getLookControl().setLookAt(hugOwner);
                            }
                        }
                    }
                }
                LivingEntity leashOwner = maid.getOwner();
                if (leashOwner != null && leashOwner.isAlive() && !leashState.isLonely) {
                    manageActiveRequests(maid, leashState, leashOwner, gameTime);
                    manageGoheiDanceEvent(maid, leashState, gameTime);
                }
            }
            return;
        }
        if (MoreExpressionHandler.isMoreExpressionActive(maid)) {
            return;
        }
        if (AfraidWeaponHandler.isAfraidWeaponActive(maid)) {
            return;
        }

        // Usually already created by the thunder block above. It is created here for a maid that
        // is hanging or leashed only until those states end.
        LonelinessState state = STATES.computeIfAbsent(maidId, k -> {
            LonelinessState s = new LonelinessState();
            s.lastSeenOwnerTick = gameTime;
            return s;
        });

        // NBT 恢复: 从持久化标记恢复孤独状态
        if (!state.isLonely && maid.getPersistentData().getBoolean("maid_cute_activity:lonely")) {
            state.isLonely = true;
            state.lastSpeakTick = gameTime;
            state.lastSeenOwnerTick = -1;
            applyLonelinessEffects(maid);
        }

        // ===== 巴头事件 =====
        // 附近玩家持续手持钻石剑达到观察时长 -> 播放抱头动画 103 并发送台词
        if ((Boolean) ModConfig.CONFIG.baotouEnabled.get()) {
            int baotouAnimDuration = (Integer) ModConfig.CONFIG.baotouAnimationDurationSeconds.get();
            int baotouAnimDurationTicks = baotouAnimDuration * 20;
            int baotouCooldownTicks = (Integer) ModConfig.CONFIG.baotouCooldownSeconds.get() * 20;
            boolean watchBaotouExpired = state.baotouAnimEndTick >= 0 && gameTime >= state.baotouAnimEndTick;
            if (watchBaotouExpired) {
                state.baotouAnimEndTick = -1;
            }
            boolean hitBaotouExpired = state.hitBaotouAnimEndTick >= 0 && gameTime >= state.hitBaotouAnimEndTick;
            if (hitBaotouExpired) {
                state.hitBaotouAnimEndTick = -1;
            }
            // 所有抱头窗口都结束后才恢复动画
            if ((watchBaotouExpired || hitBaotouExpired) && state.baotouAnimEndTick < 0 && state.hitBaotouAnimEndTick < 0
                    && state.fearBaotouAnimEndTick < 0 && maid.animationId == 103) {
                if (MaidsitHandler.isInMaidsit(maidId)) {
                    // 仍在 maidsit 中 -> 恢复 102 动画
                    maid.animationId = 102;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 102));
                } else {
                    // 回到待机
                    maid.animationId = 0;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
                }
            }
            // A negative cooldown end means none has been set yet. The watch timer is frozen while
            // the animation or thunder comfort runs.
            if (state.baotouAnimEndTick < 0 && state.thunderComfortPhase == 0
                    && !state.thunderComfortLookingForBed && (state.baotouCooldownEndTick < 0 || gameTime >= state.baotouCooldownEndTick)) {
                double baotouRange = (Double) ModConfig.CONFIG.baotouRange.get();
                int baotouWatchTimeTicks = (Integer) ModConfig.CONFIG.baotouWatchTimeSeconds.get() * 20;
                Player swordHolder = findPlayerHoldingDiamondSword(maid, baotouRange);
                if (swordHolder != null) {
                    // Watching must be continuous. One tick with no sword holder in range resets
                    // the start at the else branch below.
                    if (state.baotouWatchStartTick < 0) {
                        state.baotouWatchStartTick = gameTime;
                    } else if (gameTime - state.baotouWatchStartTick >= baotouWatchTimeTicks) {
                        // A duration of 0 skips the animation but still starts the cooldown and
                        // sends the line.
                        if (baotouAnimDuration > 0) {
                            maid.animationId = 103;
                            maid.animationRecordTime = System.currentTimeMillis();
                            NetworkHandler.sendToNearby(maid,
                                    new MaidAnimationPackage(maid.getId(), 103));
                            state.baotouAnimEndTick = gameTime + baotouAnimDurationTicks;
                        }
                        state.baotouCooldownEndTick = gameTime + baotouCooldownTicks;
                        // 重置观察计时
                        state.baotouWatchStartTick = -1;
                        Component baotouMsg = BAOTOU_MESSAGES.get(RANDOM.nextInt(BAOTOU_MESSAGES.size()));
                        broadcastMessage(maid, baotouMsg);
                        showChatBubble(maid, baotouMsg);
                    }
                } else {
                    state.baotouWatchStartTick = -1;
                }
            }
        }

        // ===== YAOWB: 走动停止后播放 104 动画 =====
        if ((Boolean) ModConfig.CONFIG.yaowbEnabled.get()) {
            boolean isWalking = maid.getNavigation().isInProgress();
            boolean isSitting = maid.isMaidInSittingPose();
            boolean isSwimming = maid.isVisuallySwimming();
            boolean isNonIdle = isWalking || isSitting || isSwimming;

            // 动画结束或进入非空闲状态时结束动画
            if (state.yaowbAnimEndTick >= 0) {
                if (gameTime >= state.yaowbAnimEndTick) {
                    interruptYaowbAnim(maid, state);
                } else if (isNonIdle) {
                    interruptYaowbAnim(maid, state);
                }
            }

            // 104 plays once, on the first idle tick after walking. Sitting or swimming clears
            // wasWalking, so walking then sitting plays nothing.
            if (isWalking) {
                state.wasWalking = true;
            } else if (!isSitting && !isSwimming) {
                // 从走动转为空闲 -> 播放动画
                if (state.wasWalking) {
                    state.wasWalking = false;
                    int yaowbDuration = (Integer) ModConfig.CONFIG.yaowbAnimationDurationSeconds.get();
                    if (yaowbDuration > 0 && state.thunderComfortPhase == 0 && !state.thunderComfortLookingForBed) {
                        // Uses a long product so the end tick is computed in long. Example: 3 s
                        // gives gameTime + 60.
                        state.yaowbAnimEndTick = gameTime + yaowbDuration * 20L;
                        maid.animationId = 104;
                        maid.animationRecordTime = System.currentTimeMillis();
                        NetworkHandler.sendToNearby(maid,
                                new MaidAnimationPackage(maid.getId(), 104));
                    }
                }
            } else {
                // 坐下/游泳 -> 重置走动标记
                state.wasWalking = false;
            }
        }

        // The gameTime % 100 checks run every 5 s, on the same tick for every maid.
        if (gameTime % 100 == 0) {
            tryTriggerBegForMercyTalk(maid, state, gameTime);
        }

        manageChokeEvent(maid, state, gameTime);
        manageCleanwbAnimation(maid, state, gameTime);
        manageAskFoodEvent(maid, state, gameTime);
        manageSnackCabinetEvent(maid, state, gameTime);
        manageGoToBedEvent(maid, state, gameTime);
        if (gameTime % 100 == 0) {
            tryTriggerCleanwbEvent(maid, state, gameTime);
            scanWildMaidCombatTarget(maid, state, gameTime);
        }
        manageWildMaidCombat(maid, state, gameTime);
        manageFightArenaCombat(maid, state, gameTime);
        if (gameTime % 100 == 0) {
            makeNearbyMonstersTargetMaid(maid);
        }

        // Everything above, including combat and monster targeting, also runs for untamed maids.
        // Owner-based logic starts only from here.
        if (!maid.isTame()) {
            return;
        }

        if (gameTime % 100 == 0) {
            tryTriggerOtherTamedMaidHeart(maid, state, gameTime);
        }

        if (gameTime % 100 == 0) {
            tryTriggerDarknessHeartDecrease(maid, state, gameTime);
        }

        manageSelfRelianceEvent(maid, state, gameTime);
        manageSelfEatEvent(maid, state, gameTime);

        LivingEntity owner = maid.getOwner();

        // 摸头/拥抱动画状态管理
        if ((Boolean) ModConfig.CONFIG.petHeadEnabled.get()) {
            // Same 52-tick window as in the leash branch. Being petted also ends any thunder
            // comfort in progress.
            if (maid.animationId == 105 && state.petHeadAnimEndTick < 0) {
                state.petHeadAnimEndTick = gameTime + 52; // 摸头动画 52 ticks
                // 雷雨安慰期间被摸头 -> 结束安慰事件
                if (state.thunderComfortPhase > 0) {
                    resolveThunderComfortByInteraction(maid, state, gameTime);
                }
            }
            if (state.petHeadAnimEndTick >= 0) {
                if (gameTime >= state.petHeadAnimEndTick) {
                    restorePetHeadAnim(maid, state);
                } else if (owner != null && owner.isAlive()) {
                    maid.getLookControl().setLookAt(owner);
                }
            }
        }
        if ((Boolean) ModConfig.CONFIG.hugEnabled.get()) {
            // 50 ticks is 2.5 s. A hug also ends thunder comfort.
            if (maid.animationId == 106 && state.hugAnimEndTick < 0) {
                state.hugAnimEndTick = gameTime + 50; // 拥抱动画 50 ticks
                // 雷雨安慰期间被拥抱 -> 结束安慰事件
                if (state.thunderComfortPhase > 0) {
                    resolveThunderComfortByInteraction(maid, state, gameTime);
                }
            }
            if (state.hugAnimEndTick >= 0) {
                if (gameTime >= state.hugAnimEndTick) {
                    restoreHugAnim(maid, state);
                } else if (owner != null && owner.isAlive()) {
                    maid.getLookControl().setLookAt(owner);
                }
            }
        }

        // KUN 动画超时恢复
        if ((Boolean) ModConfig.CONFIG.kunEventEnabled.get()) {
            if (maid.animationId == 108 && state.kunAnimEndTick < 0) {
                // 700 ticks is 35 s. After the window the animation returns to 102 inside maidsit,
                // otherwise to 0, whatever is showing then.
                state.kunAnimEndTick = gameTime + 700; // KUN 动画 700 ticks
            }
            if (state.kunAnimEndTick >= 0 && gameTime >= state.kunAnimEndTick) {
                // 动画超时: 在 maidsit 中回 102, 否则回 0 待机
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
                } else {
                    maid.animationId = 102;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 102));
                }
                state.kunAnimEndTick = -1;
            }
        }

        double detectRange = (Double) ModConfig.CONFIG.detectRange.get();
        double exitRange = (Double) ModConfig.CONFIG.exitRange.get();
        // Config values are in seconds, and 20 ticks make one second. Example: 60 s gives 1200
        // ticks.
        int noPlayerTimeoutTicks = (Integer) ModConfig.CONFIG.noPlayerTimeoutSeconds.get() * 20;
        int speakIntervalTicks = (Integer) ModConfig.CONFIG.speakIntervalSeconds.get() * 20;

        boolean ownerNearby = false;
        if (owner != null && owner.isAlive() && owner.level() == maid.level()) {
            // Squared distances avoid a square root. The ranges are squared to match.
            double distSq = maid.distanceToSqr(owner);
            double detectRangeSq = detectRange * detectRange;
            if (distSq <= detectRangeSq) {
                state.lastSeenOwnerTick = gameTime;
                ownerNearby = true;
                if (state.isLonely) {
                    // exitRange is only tested inside detectRange, so an exitRange larger than
                    // detectRange acts as detectRange. Between the two ranges a lonely maid stays
                    // lonely but falls silent, because ownerNearby is true. Example: detect 16,
                    // exit 8, owner at 12 blocks: no lines and no exit.
                    double exitRangeSq = exitRange * exitRange;
                    if (distSq <= exitRangeSq) {
                        exitLoneliness(maid, state, owner, gameTime);
                    }
                }
            }
        }

        // Every early return above skips this timer, so lastSeenOwnerTick is not refreshed during
        // those activities. If the owner is away when one ends, the time spent in it counts toward
        // the timeout and the maid can turn lonely at once.
        if (!ownerNearby) {
            if (!state.isLonely) {
                long elapsed = gameTime - state.lastSeenOwnerTick;
                // A timeout of 0 makes the maid lonely on the first tick the owner is out of
                // detectRange.
                if (elapsed >= noPlayerTimeoutTicks) {
                    enterLoneliness(maid, state, gameTime);
                }
            } else {
                long elapsedSinceSpeak = gameTime - state.lastSpeakTick;
                if (elapsedSinceSpeak >= speakIntervalTicks) {
                    Component msg = LONELY_MESSAGES.get(RANDOM.nextInt(LONELY_MESSAGES.size()));
                    broadcastMessage(maid, msg);
                    showChatBubble(maid, msg);
                    state.lastSpeakTick = gameTime;
                }
            }
        }

        tryTriggerJijijiEvent(maid, state, gameTime);

        // ===== 主人进入问好范围时播放问好动画 100，离开范围后才重置 =====
        if ((Boolean) ModConfig.CONFIG.hiGreetingEnabled.get()) {
            double hiGreetRange = (Double) ModConfig.CONFIG.hiGreetRange.get();

            // 低血量/漫游/天气动画/雷雨安慰期间不播放
            boolean stateAnimBlocked = LostStateHandler.isLowHpActive(maid)
                    || RaomingHandler.isRaomingActive(maid)
                    || WeatherAnimHandler.isShakeWaterActive(maid)
                    || WeatherAnimHandler.isSohotActive(maid)
                    || state.thunderComfortPhase > 0
                    || state.thunderComfortLookingForBed;
            if (owner != null && owner.isAlive()) {
                double greetDistSq = maid.distanceToSqr(owner);
                double greetRangeSq = hiGreetRange * hiGreetRange;
                if (greetDistSq <= greetRangeSq) {
                    // Edge-triggered: the flag is set only when the greeting actually plays. If a
                    // blocking state is active when the owner enters, the greeting plays once the
                    // block ends, provided the owner is still inside.
                    if (!stateAnimBlocked && !state.playerInsideGreetRange) {
                        state.playerInsideGreetRange = true;
                        maid.animationId = 100;
                        maid.animationRecordTime = System.currentTimeMillis();
                        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 100));
                        // 30 ticks is 1.5 s, during which the maid keeps looking at the owner.
                        state.hiGreetEndTick = gameTime + 30;
                    }
                } else {
                    state.playerInsideGreetRange = false;
                }
            } else {
                state.playerInsideGreetRange = false;
            }

            if (state.hiGreetEndTick >= 0) {
                if (gameTime >= state.hiGreetEndTick) {
                    state.hiGreetEndTick = -1;
                    // Reverts to idle only if 100 is still showing, so a later animation is not
                    // cut off.
                    if (maid.animationId == 100) {
                        maid.animationId = 0;
                        maid.animationRecordTime = System.currentTimeMillis();
                        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
                    }
                } else if (owner != null && owner.isAlive()) {
                    maid.getLookControl().setLookAt(owner);
                }
            }
        }

        // ===== 乞食状态管理 =====
        if (state.beggingEndTick >= 0) {
            // Begging ends at its end tick. Until then the maid keeps facing the owner.
            if (gameTime >= state.beggingEndTick) {
                maid.setBegging(false);
                state.beggingEndTick = -1;
            } else if (owner != null && owner.isAlive()) {
                // 乞食期间视线锁定主人
                maid.getLookControl().setLookAt(owner);
            }
        }

        if (owner != null && owner.isAlive()) {
            if (gameTime % 100 == 0) {
                tryTriggerAskFoodEvent(maid, state, owner, gameTime);
                tryTriggerSnackCabinetEvent(maid, state, gameTime);
                tryTriggerGoToBedEvent(maid, state, gameTime);
            }
        }

        if (owner != null && owner.isAlive()) {
            if (!state.isLonely) {
                if (gameTime % 100 == 0) {
                    tryTriggerRequests(maid, state, owner, gameTime);
                    tryTriggerSleepEvents(maid, state, owner, gameTime);
                    tryTriggerFoodEvents(maid, state, owner, gameTime);
                    tryTriggerEscapeEvent(maid, state, gameTime);
                    tryTriggerSadEvent(maid, state, gameTime);
                    tryTriggerFearEvent(maid, state, gameTime);
                    tryTriggerGoheiDanceEvent(maid, state, owner, gameTime);
                }
                // Runs every tick while not lonely, unlike the triggers above it.
                manageActiveRequests(maid, state, owner, gameTime);
            }
        }

        manageFearEvent(maid, state, gameTime);
        manageEscapeEvent(maid, state, gameTime);
        manageThunderComfortEvent(maid, state, gameTime);
        tryTriggerExtremeEvents(maid, state, gameTime);
        if (gameTime % 100 == 0) {
            tryTriggerStatTalkEvents(maid, state, gameTime);
            tryApplyStatBuffEffects(maid, state, gameTime);
        }

        // 咬尾动画: 离开坐姿时立即结束，否则到时后恢复
        if (state.tailBitePhase > 0) {
            // Leaving the sitting pose outside maidsit ends the bite at once and returns to idle.
            // Otherwise it runs to its end tick and then returns to 102 inside maidsit, or to 0.
            if (!maid.isMaidInSittingPose() && !MaidsitHandler.isInMaidsit(maid.getUUID())) {
                state.tailBitePhase = 0;
                state.tailBiteAnimEndTick = -1;
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            } else if (gameTime >= state.tailBiteAnimEndTick) {
                state.tailBitePhase = 0;
                state.tailBiteAnimEndTick = -1;
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
        }

        // The gudu animation ends at its time, or earlier as soon as canPlayGuduAnim no longer
        // holds.
        if (state.guduAnimEndTick >= 0) {
            if (gameTime >= state.guduAnimEndTick) {
                interruptGuduAnim(maid, state);
            } else if (!canPlayGuduAnim(maid)) {
                interruptGuduAnim(maid, state);
            }
        }

        // 伤心事件动画 114 到时恢复
        if (state.sadEventAnimEndTick >= 0 && gameTime >= state.sadEventAnimEndTick) {
            // Resets the animation only if 114 is still showing. The window itself is always
            // closed.
            if (maid.animationId == 114) {
                if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                    maid.animationId = 0;
                } else {
                    maid.animationId = 102;
                }
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
            }
            state.sadEventAnimEndTick = -1;
        }

        manageGoheiDanceEvent(maid, state, gameTime);
        manageJijijiEvent(maid, state, gameTime);

        // 请求类型 5/6 或伤心事件进行中且与其它事件冲突时取消
        if ((state.activeRequestType == 5 || state.activeRequestType == 6 || state.sadEventAnimEndTick >= 0)
                && (hasConflictingInClassEvent(state) || hasConflictingExternalEvent(maid))) {
            cancelSleepHungerSadEvents(maid);
        }
    }
}
