package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class LonelinessHandler {
    private static final Random RANDOM = new Random();
    private static final Component ESCAPE_EVENT_MESSAGE = Component.literal("对不起~对不起~请饶了我吧~主人大人...");

    // 喂食提醒聊天文本（三条，随机触发，纯文字不加前缀）
    private static final String[] FOOD_LOW_TALK_TEXTS = {
            "好想吃好吃的～Ծ‸Ծ",
            "肚子好饿Ծ‸Ծ～",
            "好想吃蛋糕～"
    };

    private static final String[] FOOD_HIGH_TALK_TEXTS = {
            "吃饱饱＼（＾▽＾）／～",
            "幸福的味道～",
            "肚子饱饱的～"
    };

    private static final String[] HEART_LOW_TALK_TEXTS = {
            "好难过 ( ´•̩ˇ•̩` )",
            "不想说话..."
    };

    /**
     * Per-maid event state keyed by entity UUID. An entry is dropped when the maid dies from
     * overeating, so later lookups for that UUID must cope with a missing entry.
     */
    private static final Map<UUID, LonelinessState> STATES = new HashMap<>();

    private static void tryTriggerStatTalkEvents(EntityMaid maid, LonelinessState state, long gameTime) {
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        if (maid.isSleeping()) return;

        // 配置阈值
        int sleepLowThreshold = ModConfig.CONFIG.sleepLowThreshold.get();
        int sleepHighThreshold = ModConfig.CONFIG.sleepHighThreshold.get();
        int foodLowThreshold = ModConfig.CONFIG.foodLowThreshold.get();
        int foodHighThreshold = ModConfig.CONFIG.foodHighThreshold.get();
        int heartLowThreshold = ModConfig.CONFIG.heartLowThreshold.get();

        int sleep = stats.sleep;
        int food = stats.food;
        int heart = stats.heart;

        // 睡眠值过低聊天
        if (ModConfig.CONFIG.sleepLowTalkEnabled.get() && sleep <= sleepLowThreshold) {
            // A negative cooldown end means the talk has never fired, so the first match speaks at
            // once. Cooldowns are seconds times 20 ticks, e.g. 30 s gives 600 ticks. Each stat is
            // checked on its own, so several lines can be spoken in the same call.
            if (state.sleepLowTalkCooldownEnd < 0 || gameTime >= state.sleepLowTalkCooldownEnd) {
                int cdTicks = ModConfig.CONFIG.sleepLowTalkCooldownSeconds.get() * 20;
                state.sleepLowTalkCooldownEnd = gameTime + cdTicks;
                String rawText = SLEEP_LOW_TALK_TEXTS[RANDOM.nextInt(SLEEP_LOW_TALK_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }

        // 睡眠值过高聊天
        if (ModConfig.CONFIG.sleepHighTalkEnabled.get() && sleep >= sleepHighThreshold) {
            if (state.sleepHighTalkCooldownEnd < 0 || gameTime >= state.sleepHighTalkCooldownEnd) {
                int cdTicks = ModConfig.CONFIG.sleepHighTalkCooldownSeconds.get() * 20;
                state.sleepHighTalkCooldownEnd = gameTime + cdTicks;
                String rawText = SLEEP_HIGH_TALK_TEXTS[RANDOM.nextInt(SLEEP_HIGH_TALK_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }

        // 饱食度过低喂食提醒
        if (ModConfig.CONFIG.foodLowTalkEnabled.get() && food <= foodLowThreshold) {
            if (state.foodLowTalkCooldownEnd < 0 || gameTime >= state.foodLowTalkCooldownEnd) {
                int cdTicks = ModConfig.CONFIG.foodLowTalkCooldownSeconds.get() * 20;
                state.foodLowTalkCooldownEnd = gameTime + cdTicks;
                String rawText = FOOD_LOW_TALK_TEXTS[RANDOM.nextInt(FOOD_LOW_TALK_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }

        // 饱食度过高聊天
        if (ModConfig.CONFIG.foodHighTalkEnabled.get() && food >= foodHighThreshold) {
            if (state.foodHighTalkCooldownEnd < 0 || gameTime >= state.foodHighTalkCooldownEnd) {
                int cdTicks = ModConfig.CONFIG.foodHighTalkCooldownSeconds.get() * 20;
                state.foodHighTalkCooldownEnd = gameTime + cdTicks;
                String rawText = FOOD_HIGH_TALK_TEXTS[RANDOM.nextInt(FOOD_HIGH_TALK_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }

        // 好感过低聊天
        if (ModConfig.CONFIG.heartLowTalkEnabled.get() && heart <= heartLowThreshold) {
            if (state.heartLowTalkCooldownEnd < 0 || gameTime >= state.heartLowTalkCooldownEnd) {
                int cdTicks = ModConfig.CONFIG.heartLowTalkCooldownSeconds.get() * 20;
                state.heartLowTalkCooldownEnd = gameTime + cdTicks;
                String rawText = HEART_LOW_TALK_TEXTS[RANDOM.nextInt(HEART_LOW_TALK_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
            }
        }
    }

    private static void tryTriggerExtremeEvents(EntityMaid maid, LonelinessState state, long gameTime) {
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;

        int food = stats.food;
        int sleep = stats.sleep;

        // 饿死事件
        if (ModConfig.CONFIG.starvingEventEnabled.get() && food == 0) {
            // 按间隔扣血
            int damageIntervalTicks = ModConfig.CONFIG.starvingDamageIntervalSeconds.get() * 20;
            // Unlike the talk cooldowns, this stores the last damage tick and compares elapsed
            // time. A negative value means no damage yet, so damage starts on the first tick that
            // food reaches 0.
            if (state.starvingLastDamageTick < 0 || gameTime - state.starvingLastDamageTick >= damageIntervalTicks) {
                maid.hurt(maid.damageSources().starve(), ModConfig.CONFIG.starvingDamageAmount.get());
                state.starvingLastDamageTick = gameTime;
            }

            // 按冷却说话
            int speechCooldownTicks = ModConfig.CONFIG.starvingSpeechCooldownSeconds.get() * 20;
            // Speech has its own timer, separate from damage, so the two can fire on different
            // ticks.
            if (state.starvingLastSpeechTick < 0 || gameTime - state.starvingLastSpeechTick >= speechCooldownTicks) {
                String rawText = STARVING_SPEECH_TEXTS[RANDOM.nextInt(STARVING_SPEECH_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
                state.starvingLastSpeechTick = gameTime;
            }
        }

        // 猝死事件
        if (ModConfig.CONFIG.suddenDeathEventEnabled.get() && sleep == 0) {
            // 按间隔扣血
            int damageIntervalTicks = ModConfig.CONFIG.suddenDeathDamageIntervalSeconds.get() * 20;
            if (state.suddenDeathLastDamageTick < 0 || gameTime - state.suddenDeathLastDamageTick >= damageIntervalTicks) {
                maid.hurt(maid.damageSources().starve(), ModConfig.CONFIG.suddenDeathDamageAmount.get());
                state.suddenDeathLastDamageTick = gameTime;
            }

            // 按冷却说话
            int speechCooldownTicks = ModConfig.CONFIG.suddenDeathSpeechCooldownSeconds.get() * 20;
            if (state.suddenDeathLastSpeechTick < 0 || gameTime - state.suddenDeathLastSpeechTick >= speechCooldownTicks) {
                String rawText = SUDDEN_DEATH_SPEECH_TEXTS[RANDOM.nextInt(SUDDEN_DEATH_SPEECH_TEXTS.length)];
                showPinkChatBubble(maid, rawText);
                broadcastMessage(maid, Component.literal(rawText));
                state.suddenDeathLastSpeechTick = gameTime;
            }
        }

        // 撑死事件
        manageOvereatingDeathEvent(maid, state, gameTime);
    }

    /**
     * This only advances an event that is already active; nothing here turns it on. Turning the
     * feature off in config also clears the active flag, so re-enabling it does not resume an old
     * event.
     */
    private static void manageOvereatingDeathEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (!ModConfig.CONFIG.overeatingDeathEnabled.get()) {
            state.overeatingEventActive = false;
            return;
        }

        // 仅在事件已激活时处理
        if (!state.overeatingEventActive) return;

        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;

        int food = stats.food;
        int threshold = ModConfig.CONFIG.overeatingDeathFoodThreshold.get();

        // 饱食度不达标，结束事件
        if (food < threshold) {
            state.overeatingEventActive = false;
            return;
        }

        // 按间隔扣血
        int damageIntervalTicks = ModConfig.CONFIG.overeatingDeathDamageIntervalSeconds.get() * 20;
        if (state.overeatingLastDamageTick < 0 || gameTime - state.overeatingLastDamageTick >= damageIntervalTicks) {
            maid.hurt(maid.damageSources().generic(), ModConfig.CONFIG.overeatingDeathDamageAmount.get());
            state.overeatingLastDamageTick = gameTime;
            // The death check comes right after the hit. It removes the state and returns, so no
            // speech or timer update follows for a dead maid.
            if (!maid.isAlive()) {
                // 已死亡：通知玩家并清除状态
                UUID maidId = maid.getUUID();
                Component deathMsg = Component.literal(maid.getName().getString() + " 涨死了");
                for (Player player : maid.level().players()) {
                    player.sendSystemMessage(deathMsg);
                }
                STATES.remove(maidId);
                return;
            }
        }

        // 每15秒说一次话
        int speechIntervalTicks = 300; // 15秒
        if (state.overeatingLastSpeechTick < 0 || gameTime - state.overeatingLastSpeechTick >= speechIntervalTicks) {
            String rawText = OVER_EATING_SPEECH_TEXTS[RANDOM.nextInt(OVER_EATING_SPEECH_TEXTS.length)];
            showPinkChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));
            state.overeatingLastSpeechTick = gameTime;
        }
    }

    /**
     * Every one-shot event checks the active markers of all the others. This keeps events from
     * overlapping, so a new event's marker has to be added to each of these guard lists.
     */
    private static void tryTriggerSadEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.jijijiTrapped) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;

        if (state.goheiDanceEndTick >= 0) return;

        if (maid.isSleeping()) return;
        // 正在进行其他动画或事件时不触发
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.activeRequestType != 0) return;
        if (state.kunAnimEndTick >= 0) return;
        if (state.tailBitePhase > 0) return;
        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.escapeEventPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;
        // 坐下中不播
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;

        // 仅在好感低时触发
        int heartLowThreshold = ModConfig.CONFIG.heartLowThreshold.get();
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        int heart = stats.heart;
        if (heart > heartLowThreshold) return;

        // 随机概率
        double sadProb = ModConfig.CONFIG.sadEventProbability.get();
        if (sadProb <= 0) return;

        // The cooldown is checked before the random roll. Because the roll is made on each call,
        // the real trigger rate depends on how often this runs.
        if (state.sadEventCooldownEnd >= 0 && gameTime < state.sadEventCooldownEnd) return;
        if (RANDOM.nextDouble() >= sadProb) return;

        // 触发！设置冷却
        int cooldownTicks = ModConfig.CONFIG.sadEventCooldownSeconds.get() * 20;
        // The cooldown starts at trigger time, not when the animation ends. So a cooldown shorter
        // than the animation has no effect while the animation is still playing.
        state.sadEventCooldownEnd = gameTime + cooldownTicks;

        // 播放游戏失意动画 (114)
        int gameLostDurationTicks = ModConfig.CONFIG.sadEventGameLostDurationSeconds.get() * 20;
        state.sadEventAnimEndTick = gameTime + gameLostDurationTicks;
        maid.animationId = 114;
        // The record time uses wall-clock milliseconds, while every end tick here uses game time.
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 114));
    }

    // ── 恐惧事件：血量高于阈值、好感低于阈值且附近有玩家时抱头 ──
    private static void tryTriggerFearEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.jijijiTrapped) return;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return;

        if (state.goheiDanceEndTick >= 0) return;

        if (maid.isSleeping()) return;

        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.activeRequestType != 0) return;
        if (state.kunAnimEndTick >= 0) return;
        if (state.tailBitePhase > 0) return;
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.escapeEventPhase > 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;
        if (maid.isInWater()) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;

        if (!ModConfig.CONFIG.fearEventEnabled.get()) return;

        int healthThreshold = ModConfig.CONFIG.fearEventHealthThreshold.get();
        // Health is a percentage of max, e.g. 15 of 20 gives 75. At or below the threshold nothing
        // happens.
        float healthPercent = maid.getHealth() / maid.getMaxHealth() * 100f;
        if (healthPercent <= healthThreshold) return;

        int fearHeartThreshold = ModConfig.CONFIG.fearEventHeartThreshold.get();
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        int heart = stats.heart;
        if (heart >= fearHeartThreshold) return;

        double fearRange = ModConfig.CONFIG.fearEventPlayerRange.get();
        Player nearestPlayer = findNearestPlayer(maid, fearRange);
        if (nearestPlayer == null) return;

        int baotouDurationTicks = ModConfig.CONFIG.fearEventBaotouDurationSeconds.get() * 20;
        state.fearBaotouAnimEndTick = gameTime + baotouDurationTicks;
        // The base speed is saved before it is set to 0, and endFearEvent restores it. The guard
        // on fearBaotouAnimEndTick stops a second trigger from overwriting the saved value with 0.
        state.fearBaotouSavedSpeed = maid.getAttributeBaseValue(Attributes.MOVEMENT_SPEED);

        maid.getNavigation().stop();
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0);

        maid.animationId = 103;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 103));

        Component msg = FEAR_EVENT_MESSAGES.get(RANDOM.nextInt(FEAR_EVENT_MESSAGES.size()));
        broadcastMessage(maid, msg);
        showChatBubble(maid, msg);
    }

    /**
     * A gohei dance cancels fear before any other check. The remaining checks run only while a
     * fear event is active.
     */
    private static void manageFearEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.goheiDanceEndTick >= 0) {
            endFearEvent(maid, state);
            return;
        }
        if (state.fearBaotouAnimEndTick < 0) return;

        // 检查持续时间是否到了
        if (gameTime >= state.fearBaotouAnimEndTick) {
            endFearEvent(maid, state);
            return;
        }

        // 女仆触水，抱头秒结束
        if (maid.isInWater()) {
            endFearEvent(maid, state);
            return;
        }

        // 保持动画
        if (maid.animationId != 103) {
            maid.animationId = 103;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 103));
        }
    }

    /**
     * The animation is reset only if it is still 103, so an animation set by another handler is
     * left alone. A sitting maid gets 102, otherwise 0.
     */
    private static void endFearEvent(EntityMaid maid, LonelinessState state) {
        maid.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(state.fearBaotouSavedSpeed);

        if (maid.animationId == 103) {
            if (!MaidsitHandler.isInMaidsit(maid.getUUID())) {
                maid.animationId = 0;
            } else {
                maid.animationId = 102;
            }
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), maid.animationId));
        }
        // A value of -1 marks no fear event, and it unblocks the guard lists of the other events.
        state.fearBaotouAnimEndTick = -1;
    }

    // ── 逃跑事件：血量高于阈值、好感不高于阈值且附近有玩家时，朝远离玩家的方向逃跑 ──
    private static void tryTriggerEscapeEvent(EntityMaid maid, LonelinessState state, long gameTime) {
        if (state.jijijiTrapped) return;
        if (!ModConfig.CONFIG.escapeEventEnabled.get()) return;

        if (state.goheiDanceEndTick >= 0) return;

        if (state.escapeEventPhase > 0) return; // 已在逃跑流程中
        if (state.activeRequestType != 0) return;
        if (state.kunAnimEndTick >= 0) return;
        if (state.tailBitePhase > 0) return;
        if (state.sadEventAnimEndTick >= 0) return;
        if (state.fearBaotouAnimEndTick >= 0) return;
        if (state.thunderComfortPhase > 0) return;
        if (state.thunderComfortLookingForBed) return;
        if (state.snackCabinetPhase > 0) return;
        if (state.goToBedPhase > 0) return;
        if (state.askFoodPhase > 0) return;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return;
        if (maid.isInWater()) return;
        if (state.selfEatActive) return;
        if (state.selfReliancePhase > 0) return;

        // 当前血量比例
        int healthThreshold = ModConfig.CONFIG.escapeEventHealthThreshold.get();
        float healthPercent = maid.getHealth() / maid.getMaxHealth() * 100f;
        if (healthPercent <= healthThreshold) return;

        // 好感阈值
        int heartThreshold = ModConfig.CONFIG.escapeEventHeartThreshold.get();
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return;
        int heart = stats.heart;
        if (heart > heartThreshold) return;

        double playerRange = ModConfig.CONFIG.escapeEventPlayerRange.get();
        Player nearestPlayer = findNearestPlayer(maid, playerRange);
        if (nearestPlayer == null) return;

        // 触发逃跑
        DamageSource genericDamage = maid.damageSources().generic();
        // This hit exists only for the hurt animation. The health set below overrides the damage
        // it dealt.
        maid.hurt(genericDamage, 1.0f); // 受击动画

        maid.setDeltaMovement(0, 0, 0);
        // Health is fixed at 30% of max, e.g. 6 of 20, whatever it was before. If the escape
        // health threshold is 30 or more, this also blocks a re-trigger until the maid heals above
        // it.
        maid.setHealth(maid.getMaxHealth() * 0.3f); // 血量降至30%

        // The unit horizontal vector points from the player to the maid. The target is measured
        // from the player, not the maid. With the maid 3 blocks east and a flee distance of 16,
        // the target is 16 east of the player, so 13 more blocks for the maid.
        double dx = maid.getX() - nearestPlayer.getX();
        double dz = maid.getZ() - nearestPlayer.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        if (dist > 0.001) {
            dx /= dist;
            dz /= dist;
        } else {
            dx = 1;
            dz = 0;
        }

        double fleeDistance = ModConfig.CONFIG.escapeEventFleeDistance.get();
        double targetX = nearestPlayer.getX() + dx * fleeDistance;
        double targetZ = nearestPlayer.getZ() + dz * fleeDistance;
        // The target keeps the maid's own height. Only the horizontal direction is computed.
        double targetY = maid.getY();

        // 退出坐姿
        if (maid.isMaidInSittingPose()) maid.setInSittingPose(false);

        // Phase 1 blocks every other event through their guard lists until the escape flow resets
        // it.
        state.escapeEventPhase = 1; // 移动中
        state.escapeEventBaotouEndTick = -1;

        // 记录目标坐标
        state.escapeEventFleeTargetX = targetX;
        state.escapeEventFleeTargetY = targetY;
        state.escapeEventFleeTargetZ = targetZ;
        // 100 ticks at 20 per second gives the 5 s cap.
        state.escapeEventFleeEndTick = gameTime + 100; // 逃跑最长 5 秒

        // 聊天气泡
        broadcastMessage(maid, ESCAPE_EVENT_MESSAGE);
        showChatBubble(maid, ESCAPE_EVENT_MESSAGE);

        // 朝远离方向奔跑
        maid.getNavigation().stop();
        // Any current path is stopped first so moveTo starts fresh toward the flee target.
        maid.getNavigation().moveTo(targetX, targetY, targetZ, 0.6);
    }

}
