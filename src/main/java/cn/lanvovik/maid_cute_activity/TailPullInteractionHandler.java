/*
 * Counts tail pulls on server-side maids and, after the third, schedules a timed animation
 * reaction. onTailPulled applies the config, state and health gates, counts pulls per maid UUID
 * and sets a scheduled tick. onMaidTick fires the scheduled reaction, then re-imposes the chosen
 * animation id on the maid until its end tick passes, then resets the id to 0. Tamed maids pick an
 * animation by comparing their heart value to a threshold, and untamed maids pick at random. Three
 * static maps keyed by maid UUID hold all state and are pruned every 200 ticks.
 * isInteractionActive and cancelInteraction let other code query or stop a running reaction.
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

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * 女仆被拉尾巴交互处理器。
 *
 * <h3>核心逻辑</h3>
 * <ol>
 *   <li>拉尾巴 3 次后，延迟 10 tick 触发交互动画</li>
 *   <li>若女仆 HP 百分比不高于配置阈值，则忽略本次交互</li>
 *   <li>驯服时：若好感 &gt; 阈值 → 交替播放 zhaoji / fumowb 并显示高心情消息；否则 → haiqi 动画、面向主人、低心情消息与音效</li>
 *   <li>未驯服时：50% 概率 cleanwb，50% 概率 haiqi 动画</li>
 * </ol>
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class TailPullInteractionHandler {

    // ==================== 常量 ====================

    /** 高心情回复消息列表 */
    private static final String[] HIGH_MOOD_MESSAGES = {
            "主人...这个大坏蛋...",
            "主人弄疼人家的尾巴啦",
            "主人，别欺负人家啦～"
    };

    /** 低心情回复消息列表 */
    private static final String[] LOW_MOOD_MESSAGES = {
            "别...别过来...",
            "不...不准过来...",
            "别....别碰我尾巴..."
    };

    /** 触发动画所需的拉尾巴次数 */
    private static final int PULLS_NEEDED = 3;

    /** 延迟触发的游戏刻数（10 ticks = 0.5s） */
    private static final int DELAY_TICKS = 10;

    // ---- 动画定义（duration/frame） ----
    /** fumowb 动画总时长（tick） */
    private static final int FUMOWB_TICKS = 137;
    /** zhaoji 动画总时长（tick） */
    private static final int ZHAOJI_TICKS = 135;
    /** haiqi 动画总时长（tick） */
    private static final int HAIQI_TICKS = 36;

    /** cleanwb 动画 ID */
    private static final int CLEANWB_ANIM_ID = 120;
    /** cleanwb 动画总时长（tick） */
    private static final int CLEANWB_TICKS = 400;

    /** fumowb 动画 ID */
    private static final int FUMOWB_ANIM_ID = 125;
    /** zhaoji 动画 ID */
    private static final int ZHAOJI_ANIM_ID = 134;
    /** haiqi 动画 ID */
    private static final int HAIQI_ANIM_ID = 135;

    /** 气泡消息颜色 #FF69B4 */
    private static final int PINK_COLOR = 0xFF69B4;

    /** 聊天广播距离的平方（半径 20 格） */
    private static final double CHAT_RANGE_SQ = 400.0D;

    /** 随机数生成器 */
    private static final Random RANDOM = new Random();

    // ==================== 状态追踪 ====================

    /** 每个女仆的拉尾巴计数状态 */
    private static final Map<UUID, TailPullState> STATES = new HashMap<>();

    private TailPullInteractionHandler() {
    }

    // ==================== 拉尾巴入口 ====================

    /**
     * 女仆尾巴被拉扯后的回调，累积拉尾巴次数。当达到阈值时，延迟 10 tick 触发交互。
     * 重复拉扯时，不会重置或更新延迟等待时间。
     *
     * @param maid 女仆实体
     */
    public static void onTailPulled(EntityMaid maid) {
        // All counting and animation state lives on the logical server. Client calls do nothing.
        if (maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.tailPullInteractionEnabled.get()) return;

        // 检查女仆当前状态，若处于互动状态（flatten、pullear）则忽略
        if (FlattenHandler.isFlattenActive(maid)) return;
        if (PullearHandler.isPullearActive(maid)) return;

        // 检查女仆 HP 是否高于阈值
        int healthThreshold = ModConfig.CONFIG.tailPullInteractionHealthThreshold.get();
        // For example, 8 of 20 HP gives 40%. With a threshold of 40 the pull is ignored, because
        // the comparison is not strict.
        float healthPercent = maid.getHealth() / maid.getMaxHealth() * 100.0f;
        if (healthPercent <= healthThreshold) return;

        long gameTime = maid.level().getGameTime();
        UUID maidId = maid.getUUID();
        // A state is created on the first accepted pull and stays until the periodic cleanup
        // removes it.
        TailPullState state = STATES.computeIfAbsent(maidId, k -> new TailPullState());

        // 交互事件进行中时，先重置之前累积的计数
        Long eventEndTick = activeEventEndTicks.get(maidId);
        // While a reaction is playing, each pull resets the count to 0 and the increment below
        // raises it to 1. Pulls made during an animation therefore add at most one toward the next
        // trigger.
        if (eventEndTick != null && gameTime < eventEndTick) {
            state.pullCount = 0;
        }

        state.pullCount++;

        // 达到阈值后，延迟 DELAY_TICKS 触发（不更新延迟等待时间）
        if (state.pullCount >= PULLS_NEEDED && state.scheduleTick < 0) {
            // For example, pulls at ticks 100, 102 and 105 schedule the trigger for tick 115. A
            // fourth pull at tick 110 raises the count but leaves tick 115, because scheduleTick
            // is no longer negative.
            state.scheduleTick = gameTime + DELAY_TICKS;
        }
    }

    // ==================== 交互事件状态查询/取消 ====================

    /** 正在播放的交互动画结束游戏刻映射：maidUUID → endTick */
    private static final Map<UUID, Long> activeEventEndTicks = new HashMap<>();

    /** 当前交互事件锁定的动画 ID（用于 Tick 中重新推送） */
    private static final Map<UUID, Integer> activeAnimId = new HashMap<>();

    /**
     * 查询该女仆是否正在进行交互事件。
     */
    public static boolean isInteractionActive(EntityMaid maid) {
        // The comparison is strict, so the maid counts as inactive on the end tick itself. This
        // matches the timeout check in onMaidTick, which uses >=.
        UUID maidId = maid.getUUID();
        Long endTick = activeEventEndTicks.get(maidId);
        return endTick != null && maid.level().getGameTime() < endTick;
    }

    /**
     * 立即取消该女仆当前进行中的交互事件。
     * 清除后需重新拉扯 3 次才会触发下一轮。
     */
    public static void cancelInteraction(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        TailPullState state = STATES.get(maidId);
        boolean hasSchedule = state != null && state.scheduleTick >= 0;

        // The method returns early when there is no running reaction and no pending trigger.
        if (!activeEventEndTicks.containsKey(maidId) && !activeAnimId.containsKey(maidId) && !hasSchedule) {
            return;
        }

        // Only the tracking is cleared and maid.animationId is left as it is. The tick lock and
        // timeout branches simply stop acting for this maid.
        activeEventEndTicks.remove(maidId);
        activeAnimId.remove(maidId);

        // 也取消可能存在的延迟触发
        if (state != null) {
            // Clearing both fields means three fresh pulls are needed before anything is scheduled
            // again.
            state.pullCount = 0;
            state.scheduleTick = -1;
        }
    }

    // ==================== 女仆 Tick ====================

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        // Animation ids and packets are owned by the server side.
        if (maid.level().isClientSide()) return;

        long gameTime = maid.level().getGameTime();
        UUID maidId = maid.getUUID();
        TailPullState state = STATES.get(maidId);
        // The lock and timeout maps gain entries only through triggerInteraction, which runs here
        // only when a state exists.
        if (state == null) return;

        // ---- 检查是否到达交互触发时间 ----
        if (state.scheduleTick >= 0 && gameTime >= state.scheduleTick) {
            // 触发前重置调度与计数
            state.scheduleTick = -1;
            // Both fields are reset before triggering, so a new schedule needs three fresh pulls.
            state.pullCount = 0;

            // The reaction is triggered before the lock check, so the lock already applies on the
            // same tick.
            triggerInteraction(maid, state, gameTime);
        }

        // ---- 交互动画帧锁定防覆盖 ----
        Integer lockedAnimId = activeAnimId.get(maidId);
        // If the end tick is missing, the default of -1 makes the comparison false and nothing is
        // locked.
        if (lockedAnimId != null && gameTime < activeEventEndTicks.getOrDefault(maidId, -1L)) {
            // 濒死时不强制拉回动画
            if (!maid.isDeadOrDying()) {
                // 动画 ID 被其他逻辑改写时锁回并重新推送
                if (maid.animationId != lockedAnimId) {
                    // If any other code changed the id, it is restored and the record time
                    // refreshed. The id is then re-sent so nearby clients switch back.
                    maid.animationId = lockedAnimId;
                    maid.animationRecordTime = System.currentTimeMillis();
                    NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), lockedAnimId));
                }
            }
        }

        // ---- 动画超时后重置 animationId ----
        Long eventEndTick = activeEventEndTicks.get(maidId);
        // Once the end tick is reached, both tracking entries are dropped and the maid returns to
        // animation id 0.
        if (eventEndTick != null && gameTime >= eventEndTick) {
            activeEventEndTicks.remove(maidId);
            activeAnimId.remove(maidId);

            // 动画播完，恢复动画 ID 为 0
            if (!maid.isTame() && maid.animationId == CLEANWB_ANIM_ID) {
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            } else {
                // Both branches end the same way: id 0 with a new record time, sent to nearby
                // players.
                maid.animationId = 0;
                maid.animationRecordTime = System.currentTimeMillis();
                NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
            }
        }

        // ---- 定期全局清理 ----
        if (gameTime % 200 == 0) {
            // The cast holds because client-side ticks returned earlier.
            ServerLevel level = (ServerLevel) maid.level();
            // The pruning runs on each ticking maid whose tick lands on a multiple of 200, so with
            // several maids it can run more than once in the same game tick.
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), activeEventEndTicks);
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), activeAnimId);
        }
    }


    // ==================== 触发交互 ====================

    /**
     * 延迟结束后的触发逻辑。根据驯服状态和心情值播放对应动画。
     */
    private static void triggerInteraction(EntityMaid maid, TailPullState state, long gameTime) {
        // 取消该女仆可能正在进行的其他互动事件（孤独互动、跳舞）
        LonelinessHandler.cancelInteractionEventsForPullwb(maid);
        // The other activities are stopped first so they do not set their own animation over this
        // reaction.
        MoreDanceHandler.cancelDance(maid);

        if (maid.isTame()) {
            triggerTamedInteraction(maid, state, gameTime);
        } else {
            triggerWildInteraction(maid, state, gameTime);
        }
    }

    /**
     * 使用原版方式设置实体动画：设置 animationId + animationRecordTime，
     * 注册到交互事件追踪，并主动向附近玩家发送包。
     */
    private static void setMaidAnimation(EntityMaid maid, int animId, long gameTime, int durationTicks) {
        UUID maidId = maid.getUUID();
        // animationRecordTime uses wall-clock milliseconds, while the end tick uses game ticks.
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();

        // For example, a trigger at tick 115 with the 36-tick haiqi animation sets the end to 151.
        // The lock holds through tick 150 and the reset happens at 151.
        activeEventEndTicks.put(maidId, gameTime + durationTicks);
        activeAnimId.put(maidId, animId);

        // 主动向附近玩家发包，确保客户端立即收到动画更新
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    /**
     * 已驯服女仆的交互动画触发。
     */
    private static void triggerTamedInteraction(EntityMaid maid, TailPullState state, long gameTime) {
        maid.getUUID();
        int heartThreshold = ModConfig.CONFIG.tailPullInteractionHeartThreshold.get();

        // 获取心情值
        int heart = getMaidHeart(maid);

        // The comparison is strict: with a threshold of 60, a heart of exactly 60 takes the
        // low-mood branch.
        if (heart > heartThreshold) {
            // 高心情：zhaoji 与 fumowb 交替播放
            int animId;
            int durationTicks;
            // lastPlayedType starts at 1, so the first high-mood reaction is fumowb, which sets it
            // to 0. The next is zhaoji, which sets it back to 1, and so on. The alternation is
            // kept per maid.
            if (state.lastPlayedType == 0) {
                animId = ZHAOJI_ANIM_ID;
                durationTicks = ZHAOJI_TICKS;
                state.lastPlayedType = 1;
            } else {
                animId = FUMOWB_ANIM_ID;
                durationTicks = FUMOWB_TICKS;
                state.lastPlayedType = 0;
            }
            setMaidAnimation(maid, animId, gameTime, durationTicks);

            // 播放随机高心情回复消息
            int messageIndex = RANDOM.nextInt(HIGH_MOOD_MESSAGES.length);
            String message = HIGH_MOOD_MESSAGES[messageIndex];
            sendMessage(maid, message);
        } else {
            // 低心情 → haiqi
            int animId = HAIQI_ANIM_ID;
            int durationTicks = HAIQI_TICKS;
            setMaidAnimation(maid, animId, gameTime, durationTicks);

            // 女仆转头面向主人
            LivingEntity owner = maid.getOwner();
            // The maid turns only when its owner is loaded and alive.
            if (owner != null && owner.isAlive()) {
                facePlayer(maid, owner);
            }

            // 播放随机低心情回复消息
            int messageIndex = RANDOM.nextInt(LOW_MOOD_MESSAGES.length);
            String message = LOW_MOOD_MESSAGES[messageIndex];
            sendMessage(maid, message);

            // 播放 haiqi 音效
            maid.playSound(ModSounds.MAID_HAIQI.get(), 1.0f, 1.0f);
        }
    }

    /**
     * 未驯服女仆的交互动画触发。50% cleanwb，50% haiqi。
     */
    private static void triggerWildInteraction(EntityMaid maid, TailPullState state, long gameTime) {
        // 50% 概率播放 cleanwb，50% 概率播放 haiqi
        boolean playCleanwb = RANDOM.nextBoolean();

        // nextBoolean gives an even split between the 400-tick animation and the 36-tick
        // animation.
        if (playCleanwb) {
            setMaidAnimation(maid, CLEANWB_ANIM_ID, gameTime, CLEANWB_TICKS);
        } else {
            setMaidAnimation(maid, HAIQI_ANIM_ID, gameTime, HAIQI_TICKS);
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 在女仆的聊天气泡中显示消息，并同步广播到聊天框（半径 20 格）。
     */
    private static void sendMessage(EntityMaid maid, String message) {
        // The bubble text is coloured pink, while the chat copy is sent as plain text. The chat
        // copy reaches players within a squared distance of 400.
        Component pinkMsg = Component.literal(message).withColor(PINK_COLOR);
        // 1. 显示在女仆头上的 Type 2 气泡
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pinkMsg));
        // 2. 广播到周围玩家聊天框（半径 20 格）
        MaidChatMessage.broadcast(maid, Component.literal(message), CHAT_RANGE_SQ);
    }

    /**
     * 让女仆面向指定的实体。
     */
    private static void facePlayer(EntityMaid maid, LivingEntity player) {
        double dx = player.getX() - maid.getX();
        double dz = player.getZ() - maid.getZ();
        // Minecraft yaw 0 faces +Z, hence the 90-degree offset from atan2. For example, an owner
        // straight along +Z gives dx 0 and dz 1, so atan2 is 90° and the yaw is 0.
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        maid.setYRot(yaw);
        maid.yHeadRot = yaw;
        maid.yBodyRot = yaw;
    }

    /**
     * 获取女仆的心情值。无统计数据时返回 50。
     */
    private static int getMaidHeart(EntityMaid maid) {
        // A maid with no stats is treated as having heart 50, and that value is compared against
        // the threshold.
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats != null) {
            return stats.heart;
        }
        return 50;
    }

    // ==================== 内部状态类 ====================

    private static class TailPullState {
        /**
         * The count is reset on trigger, on cancel, and on each pull made during an active
         * reaction.
         */
        int pullCount;

        // 调度触发
        long scheduleTick = -1;

        // 上次高心情播放的动画类型：0=fumowb，1=zhaoji
        int lastPlayedType = 1;
    }
}
