/*
 * Plays two server-side weather reactions on maids: shaking off water when standing in rain under
 * open sky, and complaining about the heat in dry, fully uncovered places. On each maid tick the
 * handler does one of two things. If an animation is running, it supervises it and ends it when
 * its time runs out, its conditions lapse, its feature is switched off, another event takes over,
 * or its animation ID is replaced. If nothing is running, it tries the shake reaction and then the
 * heat one, each gated by its own cooldown and a percent roll. Per-maid timers live in STATES,
 * keyed by UUID, which the public query methods also read.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 女仆天气相关特殊动画处理器。
 * <p>
 * 动作列表（AnimationStatus）：
 * 189 - shakewater（抖水，雨天露天时播放）
 * 190 - sohot（好热呀，干燥环境下无遮盖时播放）
 * <p>
 * 触发优先级：
 * 1. shakewater（先检查）
 * 2. sohot
 * <p>
 * 每个动作有独立的冷却时间。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class WeatherAnimHandler {

    /** shakewater 动作动画 ID */
    public static final int SHAKEWATER_ANIM_ID = 189;

    /** sohot 动作动画 ID */
    public static final int SOHOT_ANIM_ID = 190;

    /** shakewater 动画时长（ticks） */
    private static final int SHAKEWATER_DURATION_TICKS = 130;

    /** sohot 动画时长（ticks） */
    private static final int SOHOT_DURATION_TICKS = 160;

    /** 遮盖检查高度（向上检查的方块数量） */
    private static final int COVER_CHECK_HEIGHT = 8;

    /** sohot 遮盖检查高度（更严格，向上检查 32 格） */
    private static final int SOHOT_COVER_CHECK_HEIGHT = 32;

    /**
     * Colour for the chat bubble text only; the broadcast chat message is built from the same
     * string without a colour.
     */
    private static final int BLACK_COLOR = 0x000000;
    /**
     * Used only to pick which line to say; the trigger rolls use the maid's own random source
     * instead.
     */
    private static final Random RANDOM = new Random();

    /**
     * sayMessage picks one entry at random on each trigger, so these arrays must not be empty,
     * since nextInt(0) throws.
     */
    private static final String[] RAIN_MESSAGES = {
            "下雨了...",
            "衣服被打湿了..."
    };

    private static final String[] HOT_MESSAGES = {
            "好热啊...",
            "热死了..."
    };

    /**
     * Entries are created only on the first successful trigger, removed when the maid is seen
     * dead, and passed to the periodic cleanup call every 200 ticks.
     */
    private static final Map<UUID, WeatherState> STATES = new HashMap<>();

    private WeatherAnimHandler() {}

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // Client copies never hold state; everything below runs on the server, which the
        // ServerLevel cast relies on.
        if (maid.level().isClientSide) return;

        UUID maidId = maid.getUUID();
        WeatherState state = STATES.get(maidId);

        // A dead maid just loses its entry and returns, even if an animation was still marked as
        // playing.
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        ServerLevel serverLevel = (ServerLevel) maid.level();
        long gt = serverLevel.getGameTime();

        // Runs once every 200 game ticks, but any maid's tick can reach it, so with several maids
        // the cleanup can run more than once on the same tick.
        if (gt % 200 == 0) {
            MaidGlobalCleanup.removeIfMissingAnywhere(serverLevel.getServer(), STATES);
        }

        if (state != null && state.isPlaying()) {
            // 检查是哪个动作在播放
            int playingAnimId = state.shakeWaterEndTick >= 0 ? SHAKEWATER_ANIM_ID : SOHOT_ANIM_ID;
            // Shake takes precedence when its end tick is set. The two never overlap, because a
            // new trigger only happens when neither animation is playing.
            boolean isShakeWater = state.shakeWaterEndTick >= 0;
            boolean featureEnabled = isShakeWater
                    ? ModConfig.CONFIG.shakeWaterFeatureEnabled.get()
                    : ModConfig.CONFIG.sohotFeatureEnabled.get();

            // Ends early if the feature was switched off, a higher-ranked event is active, or the
            // start conditions no longer hold, for example when the rain stops or the maid walks
            // under a roof.
            if (!featureEnabled || isBusyWithOtherEvent(maid) || !environmentValid(maid, isShakeWater)) {
                endWeatherAnim(maid, state, isShakeWater);
                return;
            }
            // This is the normal finish: a shake started at tick 1000 ends on the first tick at or
            // after 1130.
            if (gt >= state.endTick(isShakeWater)) {
                endWeatherAnim(maid, state, isShakeWater);
                return;
            }
            // Any animation ID other than this one, 0 or 1 means something else took over. The
            // weather state is dropped without touching that other animation.
            if (maid.animationId != playingAnimId && maid.animationId != 0 && maid.animationId != 1) {
                endWeatherAnim(maid, state, isShakeWater);
                return;
            }
            // If the ID fell back to 0 or 1, the weather animation is sent again so it keeps
            // showing until its end tick.
            if (maid.animationId != playingAnimId) {
                setMaidAnimation(maid, playingAnimId);
            }
            return;
        }

        // While these events run, nothing new starts, but unlike the wider busy list they are
        // never interrupted by this handler.
        if (isUnevictableState(maid)) {
            return;
        }

        // 优先检查 shakewater，然后 sohot
        state = STATES.get(maidId);
        // A missing state counts as cooldown -1, so a maid that has never triggered is always
        // eligible.
        long shakeWaterCooldownEnd = (state == null) ? -1 : state.shakeWaterCooldownEnd;
        if (ModConfig.CONFIG.shakeWaterFeatureEnabled.get() && gt >= shakeWaterCooldownEnd) {
            if (tryTriggerShakeWater(maid, state, gt)) return;
        }

        // 注意：tryTriggerShakeWater 可能创建了 state，重新获取
        state = STATES.get(maidId);
        // Heat is only tried when shake did not start on this tick, which keeps shake first in
        // priority.
        long sohotCooldownEnd = (state == null) ? -1 : state.sohotCooldownEnd;
        if (ModConfig.CONFIG.sohotFeatureEnabled.get() && gt >= sohotCooldownEnd) {
            tryTriggerSohot(maid, state, gt);
        }
    }

    /**
     * 尝试触发 shakewater 动作。
     * 条件：正在下雨 + 女仆头顶无遮盖 + 女仆不在水中 + 没有在骑乘其他实体 + 概率触发
     */
    private static boolean tryTriggerShakeWater(EntityMaid maid, WeatherState state, long gameTime) {
        // 必须正在下雨且女仆处于雨中
        if (!maid.level().isRainingAt(maid.blockPosition())) {
            return false;
        }
        // 头上有遮盖则不触发
        if (hasSolidCoverAbove(maid)) {
            return false;
        }
        // 必须在陆地上（不在水中或游泳中）
        if (maid.isInWater() || maid.isSwimming()) {
            return false;
        }
        // 不在骑乘状态（不骑实体）
        if (maid.isPassenger()) {
            return false;
        }
        if (!rollChance(maid, ModConfig.CONFIG.shakeWaterChance.get())) {
            return false;
        }

        // The state object is created only on a successful trigger, so conditions that fail or
        // rolls that miss leave no map entry.
        WeatherState s = (state != null) ? state : STATES.computeIfAbsent(maid.getUUID(), k -> new WeatherState());
        interruptOtherEvents(maid);
        s.shakeWaterEndTick = gameTime + SHAKEWATER_DURATION_TICKS;
        // The cooldown counts from the start, not the end: with a 600-tick cooldown, a shake at
        // tick 1000 ends at 1130 and can fire again from tick 1600.
        s.shakeWaterCooldownEnd = gameTime + ModConfig.CONFIG.shakeWaterCooldownTicks.get();
        setMaidAnimation(maid, SHAKEWATER_ANIM_ID);
        sayMessage(maid, RAIN_MESSAGES);
        return true;
    }

    /**
     * 尝试触发 sohot 动作（好热呀）。
     * 条件：
     * - 站在干燥环境（非地狱/末地）
     * - 不在水中/游泳中
     * - 头上 32 格内无任何遮盖（比下雨时更严格）
     * - 脚下/身体位置没有水源（防止踩在水面）
     * - 不在坐下状态
     * - 不在骑乘状态
     * - 概率触发
     */
    private static boolean tryTriggerSohot(EntityMaid maid, WeatherState state, long gameTime) {
        // 必须处于干燥环境（非地狱/末地）
        if (!isDryBiome(maid)) {
            return false;
        }
        // 不在水中或游泳中
        if (maid.isInWater() || maid.isSwimming()) {
            return false;
        }
        // 头上 32 格内无遮盖（比雨天更严格）
        if (hasSolidCoverAbove(maid, SOHOT_COVER_CHECK_HEIGHT)) {
            return false;
        }
        // 脚下/身体位置没有水源（防止踩在水面上）
        if (hasWaterAtFeetOrBody(maid)) {
            return false;
        }
        // 不在坐下状态
        if (maid.isMaidInSittingPose()) {
            return false;
        }
        // 不在骑乘状态（不骑实体）
        if (maid.isPassenger()) {
            return false;
        }
        if (!rollChance(maid, ModConfig.CONFIG.sohotChance.get())) {
            return false;
        }

        WeatherState s = (state != null) ? state : STATES.computeIfAbsent(maid.getUUID(), k -> new WeatherState());
        interruptOtherEvents(maid);
        s.sohotEndTick = gameTime + SOHOT_DURATION_TICKS;
        // The heat cooldown is independent of the shake one, so either reaction can fire while the
        // other is still cooling down.
        s.sohotCooldownEnd = gameTime + ModConfig.CONFIG.sohotCooldownTicks.get();
        setMaidAnimation(maid, SOHOT_ANIM_ID);
        sayMessage(maid, HOT_MESSAGES);
        return true;
    }

    /**
     * 检查女仆是否正在播放 shakewater 动作。
     */
    public static boolean isShakeWaterActive(EntityMaid maid) {
        WeatherState state = STATES.get(maid.getUUID());
        // True from the trigger until endWeatherAnim clears the end tick, which happens on a later
        // tick check, not at the exact moment the end tick passes.
        return state != null && state.shakeWaterEndTick >= 0;
    }

    /**
     * 检查女仆是否正在播放 sohot 动作。
     */
    public static boolean isSohotActive(EntityMaid maid) {
        WeatherState state = STATES.get(maid.getUUID());
        return state != null && state.sohotEndTick >= 0;
    }

    // ========== 辅助方法 ==========

    private static boolean rollChance(EntityMaid maid, double chancePercent) {
        // chancePercent is a percentage. nextDouble()*100 lies in [0, 100), so 25 gives a 25%
        // chance, 0 never passes and 100 or more always passes.
        return maid.getRandom().nextDouble() * 100 < chancePercent;
    }

    /**
     * Repeats the trigger checks without the random roll, so a running animation ends as soon as
     * any start condition fails. Shake uses the 8-block cover height and heat uses the 32-block
     * one.
     */
    private static boolean environmentValid(EntityMaid maid, boolean isShakeWater) {
        if (isShakeWater) {
            return maid.level().isRainingAt(maid.blockPosition())
                    && !hasSolidCoverAbove(maid)
                    && !maid.isInWater()
                    && !maid.isSwimming()
                    && !maid.isPassenger();
        } else {
            return isDryBiome(maid)
                    && !maid.isInWater()
                    && !maid.isSwimming()
                    && !hasSolidCoverAbove(maid, SOHOT_COVER_CHECK_HEIGHT)
                    && !hasWaterAtFeetOrBody(maid)
                    && !maid.isMaidInSittingPose()
                    && !maid.isPassenger();
        }
    }

    /**
     * 检查女仆头顶一定高度内是否有固体方块遮盖（默认 {@link #COVER_CHECK_HEIGHT}=8 格）。
     * 雨天调用默认高度测试，sohot 调用 {@link #SOHOT_COVER_CHECK_HEIGHT}。
     */
    private static boolean hasSolidCoverAbove(EntityMaid maid) {
        return hasSolidCoverAbove(maid, COVER_CHECK_HEIGHT);
    }

    private static boolean hasSolidCoverAbove(EntityMaid maid, int height) {
        BlockPos pos = maid.blockPosition();
        Level level = maid.level();
        // Scans from one block above the maid's block position up to height blocks and stops at
        // the first solid block. With height 8, a roof 9 blocks up still counts as open sky.
        for (int i = 1; i <= height; i++) {
            BlockState state = level.getBlockState(pos.above(i));
            if (state.isSolid()) return true;
        }
        return false;
    }

    /**
     * 检查女仆脚下 1 格/身体位置是否有水源方块。
     * sohot 时不应踩在水面上触发动作。
     */
    private static boolean hasWaterAtFeetOrBody(EntityMaid maid) {
        Level level = maid.level();
        BlockPos pos = maid.blockPosition();
        // Checks the fluid in the maid's own block and in the block below, so standing on a water
        // surface also counts.
        return level.getFluidState(pos).is(FluidTags.WATER)
                || level.getFluidState(pos.below()).is(FluidTags.WATER);
    }

    /**
     * 检查女仆当前是否处于干燥环境（非地狱/末地且无降水的群系）。
     * 通过检查群系的降水类型为 NONE 来判断。
     */
    private static boolean isDryBiome(EntityMaid maid) {
        Level level = maid.level();
        // 地狱/末地不需要防晒
        if (level.dimension() == Level.NETHER || level.dimension() == Level.END) {
            return false;
        }
        Biome biome = level.getBiome(maid.blockPosition()).value();
        // Dry means the biome reports no precipitation at this exact position, so places where it
        // rains or snows never qualify.
        return biome.getPrecipitationAt(maid.blockPosition()) == Biome.Precipitation.NONE;
    }

    private static void sayMessage(EntityMaid maid, String[] messages) {
        // The chosen line is shown twice: as a black bubble over the maid and as a broadcast chat
        // message, with 400 passed to the broadcast call.
        String rawText = messages[RANDOM.nextInt(messages.length)];
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(Component.literal(rawText).withColor(BLACK_COLOR)));
        MaidChatMessage.broadcast(maid, Component.literal(rawText), 400);
    }

    private static boolean isUnevictableState(EntityMaid maid) {
        if (SlapHandler.isSlapActive(maid)) return true;
        if (FlattenHandler.isFlattenActive(maid)) return true;
        if (HangMaidHandler.isHangActive(maid)) return true;
        if (HangTypeHandler.isHangTypeActive(maid)) return true;
        return false;
    }

    /**
     * A superset of isUnevictableState, used only to end a running weather animation. Most of
     * these extra activities do not block a new trigger, and several are cancelled by
     * interruptOtherEvents when one fires.
     */
    private static boolean isBusyWithOtherEvent(EntityMaid maid) {
        if (isUnevictableState(maid)) return true;
        if (LonelinessHandler.isAnyInteractionActive(maid)) return true;
        if (LonelinessHandler.isChokeActive(maid)) return true;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return true;
        if (MoreDanceHandler.isDanceActive(maid)) return true;
        if (FoodGuardHandler.isGuardEventActive(maid)) return true;
        if (LaowuPoseHandler.isPoseActive(maid)) return true;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return true;
        if (PullwbHandler.isPullwbActive(maid)) return true;
        if (PullearHandler.isPullearActive(maid)) return true;
        if (GiftHandler.isGiftActive(maid)) return true;
        return false;
    }

    private static void interruptOtherEvents(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        LonelinessHandler.cancelInteractionEventsForInjury(maid);
        LonelinessHandler.cancelHiGreeting(maid);
        TailPullInteractionHandler.cancelInteraction(maid);
        MoreDanceHandler.cancelDance(maid);
        FoodGuardHandler.cancelGuard(maid);
        LaowuPoseHandler.cancelPose(maid);
        CompanionHandler.cancelCompanion(maid);
        ComfortOwnerHandler.cancelComfortOwner(maid);
        BegFoodHandler.cancelBegFood(maid);
        SleepWithYouHandler.cancelSleepWithYou(maid);
        MercyHandler.cancelMercy(maid);
        MaidBellHandler.cancelBegging(maid);
        MaidBellHandler.cancelLostBell(maid);
        MaidBellHandler.cancelPullback(maid);
        EatTogetherHandler.cancelEatTogether(maid);
        MoreExpressionHandler.cancelMoreExpression(maid);
        AfraidWeaponHandler.cancelAfraidWeapon(maid);
        PullwbHandler.cancelPullwb(maid);
        PullearHandler.cancelPullear(maid);
        // Flee, escape-attack and maid-sit are cancelled only when they are active, unlike the
        // unconditional cancel calls above.
        if (FleeHandler.isFleeActive(maid)) {
            FleeHandler.cancelFlee(maid);
        }
        if (EscapeAttackHandler.isEscapeAttackActive(maid)) {
            EscapeAttackHandler.cancelEscapeAttack(maid);
        }
        if (MaidsitHandler.isInMaidsit(maidId)) {
            MaidsitHandler.leaveMaidsit(maid);
        }
    }

    /**
     * Clears only this animation's end tick and leaves its cooldown in place. The maid is reset to
     * animation 0, with nearby clients notified, only if it still shows this weather ID, so an
     * animation started by another handler is kept.
     */
    private static void endWeatherAnim(EntityMaid maid, WeatherState state, boolean isShakeWater) {
        int playingAnimId = isShakeWater ? SHAKEWATER_ANIM_ID : SOHOT_ANIM_ID;
        if (isShakeWater) {
            state.shakeWaterEndTick = -1;
        } else {
            state.sohotEndTick = -1;
        }
        if (maid.animationId == playingAnimId) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    /**
     * Stores the ID and a wall-clock start time on the server, then sends the ID to nearby clients
     * so they play it too.
     */
    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    // ========== 内部状态 ==========

    private static final class WeatherState {
        /**
         * A value of -1 means not playing or no cooldown yet. Game time is never negative, so a
         * cooldown end of -1 is always already past.
         */
        long shakeWaterEndTick = -1;
        long sohotEndTick = -1;
        long shakeWaterCooldownEnd = -1;
        long sohotCooldownEnd = -1;

        boolean isPlaying() {
            return shakeWaterEndTick >= 0 || sohotEndTick >= 0;
        }

        long endTick(boolean isShakeWater) {
            return isShakeWater ? shakeWaterEndTick : sohotEndTick;
        }
    }
}
