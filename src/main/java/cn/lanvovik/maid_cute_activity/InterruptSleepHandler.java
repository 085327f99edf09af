/*
 * Watches each server-side maid tick for the moment a sleeping maid stops sleeping while her
 * schedule detail is still REST. It reacts with animation 174, angry particles, a random wake line
 * and, for tamed maids, one heart lost. Per-maid state lives in STATES keyed by UUID: the previous
 * tick's sleeping flag and the tick at which the animation should be cleared. Each tick first
 * clears an expired animation, then either only tracks the sleeping flag when the feature is off
 * or runs the wake check, storing the flag at the end so the next tick compares against it.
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

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.schedule.Activity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 女仆在睡眠日程中被叫醒时的起床气效果。
 * <p>
 * 播放绳子动画（animationId=174），冒出愤怒粒子，并说一句随机床气台词；
 * 动画通过 MaidAnimationPackage 向客户端广播，在配置的秒数后清除。
 * <p>
 * 触发条件：
 * <ul>
 *   <li>schedule detail 为 REST（女仆处于睡眠日程中）</li>
 *   <li>上一个 tick 在睡眠</li>
 *   <li>当前不在睡眠（即刚醒来）</li>
 *   <li>未被夜袭事件拦截</li>
 * </ul>
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class InterruptSleepHandler {

    /** 被叫醒时的绳子动画 ID */
    public static final int INTERRUPT_SLEEP_ROPE_ANIM_ID = 174;

    /** 纯黑色 RGB 值，用于床气对话气泡 */
    private static final int BLACK_COLOR = 0x000000;

    private static final double CHAT_RANGE = 20.0;
    private static final double CHAT_RANGE_SQ = CHAT_RANGE * CHAT_RANGE;

    private static final Random RANDOM = new Random();

    /** 被叫醒时的床气台词 */
    private static final String[] WAKE_LINES = {
            "Zzz好困...主人就让我睡会儿嘛~(つ﹏<)･ﾟ...",
            "主人，在这样下去...人家会死的...╥﹏╥",
            "主人...天还没亮呢...我好困(×﹏×)...",
            "主人..求你了...，让人家眯一会儿...",
            "Zzz...好困好困 (つ﹏<)･ﾟ",
            "主人(×﹏×)，我好想...睡觉Zzz",
    };

    /**
     * Static-only handler; the event bus calls onMaidTick directly.
     */
    private InterruptSleepHandler() {}

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // State exists only on the server; client ticks stop here.
        if (maid.level().isClientSide()) return;
        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        // Every 200 ticks, about ten seconds at 20 ticks per second, entries for maids no longer
        // present are swept; each maid ticking at that game time runs the sweep.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }
        // A dead maid's entry is dropped at once rather than waiting for the sweep.
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }
        // A new entry starts with no pending animation and wasSleeping false, so a maid first seen
        // awake cannot trigger on her first tick.
        InterruptSleepState state = STATES.computeIfAbsent(maidId, k -> new InterruptSleepState());

        // 每 tick 检查动画是否该结束了
        if (state.animEndTick >= 0 && gameTime >= state.animEndTick) {
            state.animEndTick = -1;
            clearRopeAnimation(maid);
        }

        // 规则关闭时，仅清理残留动画，不触发新效果
        if (!ModConfig.CONFIG.interruptSleepEnabled.get()) {
            if (state.animEndTick >= 0) {
                state.animEndTick = -1;
                clearRopeAnimation(maid);
            }
            // 仍然需要维护 wasSleeping 状态，避免切回规则开启时误判
            state.wasSleeping = maid.isSleeping();
            return;
        }

        // 检测睡眠状态是否被强制中断（而非正常日程结束）
        boolean inSleepSchedule = maid.getScheduleDetail() == Activity.REST;
        boolean isSleepingNow = maid.isSleeping();

        // Example: she slept last tick, does not now, and the detail is still REST, so she was
        // woken; if the schedule had already moved off REST, the same change is ignored.
        if (state.wasSleeping && !isSleepingNow && inSleepSchedule) {
            // 夜袭期间叫醒无效
            if (!NightRaidHandler.isInterruptSleepBlocked(maid))
                triggerInterruptSleep(maid, state, level, gameTime);
        }

        state.wasSleeping = isSleepingNow;
    }

    /**
     * 触发"被叫醒"效果：播放绳子动画 + 粒子 + 随机床气台词。
     */
    private static void triggerInterruptSleep(EntityMaid maid, InterruptSleepState state, ServerLevel level, long gameTime) {
        // Seconds times 20 ticks: 3 seconds gives 60. A value of 0 sets the end to the current
        // tick, so the animation is cleared on the next tick.
        int durationTicks = ModConfig.CONFIG.interruptSleepRopeDurationSeconds.get() * 20;
        state.animEndTick = gameTime + durationTicks;
        state.wasSleeping = false;

        // 播放绳子动画
        maid.animationId = INTERRUPT_SLEEP_ROPE_ANIM_ID;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), INTERRUPT_SLEEP_ROPE_ANIM_ID));

        // 愤怒与伤害粒子
        double x = maid.getX();
        // Particles appear at 70% of the bounding-box height above her feet.
        double y = maid.getY() + maid.getBbHeight() * 0.7;
        double z = maid.getZ();
        // Five angry-villager and three damage-indicator particles with small per-axis offsets and
        // zero speed.
        level.sendParticles(ParticleTypes.ANGRY_VILLAGER, x, y, z, 5, 0.3, 0.3, 0.3, 0.0);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, x, y, z, 3, 0.2, 0.2, 0.2, 0.0);

        sayRandomWakeLine(maid);

        // 被叫醒扣除好感
        if (maid.isTame()) {
            // Only tamed maids lose a heart; an untamed maid still gets the animation, particles
            // and line.
            MaidStatsHandler.addHeart(maid, -1);
        }
    }

    private static void sayRandomWakeLine(EntityMaid maid) {
        String rawText = WAKE_LINES[RANDOM.nextInt(WAKE_LINES.length)];
        // The bubble text is coloured black; the chat broadcast below gets an uncoloured literal
        // of the same line.
        Component blackMsg = Component.literal(rawText).withColor(0x000000);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(blackMsg));
        MaidChatMessage.broadcast(maid, Component.literal(rawText), CHAT_RANGE_SQ);
    }

    /**
     * Resets the animation id to 0 with a fresh record time and tells nearby clients, mirroring
     * how the trigger starts it.
     */
    private static void clearRopeAnimation(EntityMaid maid) {
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    /**
     * One entry per maid UUID; entries leave on death or through the periodic sweep.
     */
    private static final Map<UUID, InterruptSleepState> STATES = new HashMap<>();

    /**
     * animEndTick is -1 or the game time at which to clear the animation; wasSleeping is the
     * sleeping flag from the previous tick.
     */
    private static class InterruptSleepState {
        long animEndTick = -1;
        boolean wasSleeping = false;
    }
}
