/*
 * Runs a server-side, per-maid state machine with two phases, idle and follow, on every maid tick.
 * While idle it checks a long list of conditions and starts begging once the tame, living owner is
 * in range and holds food. While following it walks the maid to the owner, pleads at intervals and
 * ends when any stop condition holds. State sits in a static map keyed by maid UUID and is shared
 * by the tick, damage and after-eat handlers. Only startBegFood and endBegFood change the phase:
 * start saves the work task and sitting pose, and end restores them.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidAfterEatEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * 女仆讨要食物行为。
 * <p>
 * 条件：已被驯服、好感度 > heartLowThreshold、食物 < foodLowThreshold，
 * 且主人在 begFoodDetectRange 范围内手持任意食物（主手或副手）。
 * <p>
 * 流程：
 * 1. 空闲阶段：检查条件，主人手持食物时立即触发。
 * 2. 触发时：结束其他互斥事件，保存当前工作模式并切换为 Idle，清除当前动画。
 * 3. 跟随阶段：持续走向主人，直到主人不再手持食物、距离超过 begFoodFollowStopRange、
 * 女仆乘坐载具、被玩家攻击、吃到东西，或主人不存在/死亡。
 * 4. 每隔 begFoodSpeakIntervalSeconds 秒说一句讨要的话。
 * 5. 结束后回到步骤 1，从开始讨要时起算 begFoodCooldownSeconds 秒后才会再次触发。
 * 6. 女仆被玩家攻击 ⇒ 说一句哀求话、扣 1 颗心（addHeart(-1)）并结束讨要。
 * 7. 女仆吃到任意食物（主人喂食），等同于目的完成，endBegFood 结束行为。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class BegFoodHandler {

    /**
     * Values stored in BegFoodState.phase; no other phase values are used.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_FOLLOW = 1;

    /**
     * Squared radius handed to the chat broadcast, so 400 means 20 blocks.
     */
    private static final double CHAT_RANGE_SQ = 400.0;

    /**
     * 黑色 RGB 值
     */
    private static final int BLACK_COLOR = 0x000000;

    /**
     * One shared generator used to pick a random index into the message arrays.
     */
    private static final Random RANDOM = new Random();

    /**
     * 普通跟随时随机说的话（可含多条，随机选一条）
     */
    private static final String[] BEG_MESSAGES = {"主人，你手上拿着什么好吃的呀，可以给我吗～", "主人，你手上的食物好香啊，可以分一点给我吗", "主人，我饿了，可以分我一点好吃的吗", "看着主人手上香喷喷的食物，我也饿了，可以分一点给我吗～", "主人，人家的肚子开始叫了，可以给我一点吃的吗～", "主人大人，我肚子饿了，可以给点吃的吗？",};

    /**
     * 被攻击时说的话
     */
    private static final String[] ATTACKED_MESSAGES = {"主...主人不想给也没关系，我...我还能坚持", "主...主人不想给吃的也没关系，我会好好努力的...", "主...主人大人，请...请别打我，我这就干活去...",};

    /**
     * Entries are created lazily on a maid's first server tick and removed when the maid dies.
     * Every 200 ticks the map is also passed to the global cleanup. The concurrent map lets that
     * cleanup and the per-maid handlers touch it without external locking.
     */
    private static final Map<UUID, BegFoodState> STATES = new ConcurrentHashMap<>();

    private BegFoodHandler() {
    }

    // ========================================
    // 公开 API
    // ========================================

    /**
     * 是否处于跟随阶段（空闲阶段返回 false）
     */
    public static boolean isBegFoodActive(EntityMaid maid) {
        // State is only ever created on the server side, so a client-side maid always reports
        // false.
        if (maid == null || maid.level().isClientSide()) {
            return false;
        }
        BegFoodState state = STATES.get(maid.getUUID());
        return state != null && state.phase == PHASE_FOLLOW;
    }

    /**
     * 强制取消讨要行为
     */
    public static void cancelBegFood(EntityMaid maid) {
        // Does nothing unless the maid is following; calling it on an idle maid would otherwise
        // restore a task that was never saved.
        BegFoodState state = STATES.get(maid.getUUID());
        if (state == null || state.phase != PHASE_FOLLOW) {
            return;
        }
        endBegFood(maid, state);
    }

    // ========================================
    // 事件入口
    // ========================================

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }
        // This cast holds because client-side levels returned just above.
        ServerLevel serverLevel = (ServerLevel) maid.level();

        long currentTick = serverLevel.getGameTime();

        // 每 10 秒全局清理一次无效缓存
        if (currentTick % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(serverLevel.getServer(), STATES);
            MaidDoorHelper.cleanupStale(serverLevel);
        }

        BegFoodState state = STATES.get(maid.getUUID());
        // A dead maid only has its entry and door records dropped; endBegFood is not called here.
        if (!maid.isAlive()) {
            // 女仆死亡后立即清理所有缓存
            if (state != null) {
                STATES.remove(maid.getUUID());
                MaidDoorHelper.clear(maid.getUUID());
            }
            return;
        }
        if (state == null) {
            state = STATES.computeIfAbsent(maid.getUUID(), k -> new BegFoodState());
        }
        // 运行时禁用功能时：如果正在讨要则立即结束
        if (!ModConfig.CONFIG.begFoodEnabled.get()) {
            if (state.phase == PHASE_FOLLOW) {
                endBegFood(maid, state);
            }
            return;
        }
        if (state.phase == PHASE_IDLE) {
            tryTriggerBegFood(maid, state, currentTick);
        } else if (state.phase == PHASE_FOLLOW) {
            manageFollowPhase(maid, state, currentTick);
        }
    }

    /**
     * 女仆讨要时被玩家攻击：说一句哀求话、扣 1 颗心并结束讨要
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // The Pre event arrives before the damage is applied. Only a player source counts, and
        // only while following.
        if (!(event.getEntity() instanceof EntityMaid maid)) {
            return;
        }
        if (maid.level().isClientSide()) {
            return;
        }
        if (!isBegFoodActive(maid)) {
            return;
        }
        // 只处理玩家攻击
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof Player)) {
            return;
        }
        // Looked up again to get the state object for endBegFood. isBegFoodActive already proved
        // it exists in the same call.
        BegFoodState state = STATES.get(maid.getUUID());
        if (state == null) {
            return;
        }
        // 随机选一句哀求话
        String rawText = ATTACKED_MESSAGES[RANDOM.nextInt(ATTACKED_MESSAGES.length)];
        // 先弹文字气泡
        showBlackChatBubble(maid, rawText);
        // 再播放聊天
        broadcastMessage(maid, Component.literal(rawText));
        // 扣 1 颗心
        MaidStatsHandler.addHeart(maid, -1);
        // 最后结束讨要
        endBegFood(maid, state);
    }

    /**
     * 女仆吃到任意食物（主人喂食）：主人已满足需求，结束讨要行为
     */
    @SubscribeEvent
    public static void onMaidAfterEat(MaidAfterEatEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }
        if (!isBegFoodActive(maid)) {
            return;
        }
        BegFoodState state = STATES.get(maid.getUUID());
        if (state != null) {
            endBegFood(maid, state);
        }
    }

    // ========================================
    // 内部：触发检测
    // ========================================

    private static void tryTriggerBegFood(EntityMaid maid, BegFoodState state, long currentTick) {
        // 前置条件检查
        if (!canTrigger(maid, state, currentTick)) {
            return;
        }
        // 检查 owner 是否在范围内手持食物
        double detectRange = ModConfig.CONFIG.begFoodDetectRange.get();
        Player ownerPlayer = findOwnerHoldingFood(maid, detectRange);
        if (ownerPlayer == null) {
            return;
        }
        // 触发开始
        startBegFood(maid, state, ownerPlayer, currentTick);
    }

    /**
     * 所有触发前置条件（含 owner 距离与手持食物检查）。
     */
    private static boolean canTrigger(EntityMaid maid, BegFoodState state, long currentTick) {
        // 0) 配置开关
        if (!ModConfig.CONFIG.begFoodEnabled.get()) {
            return false;
        }
        // 1) 驯服状态
        if (!maid.isTame()) {
            return false;
        }
        // 2) 存活
        if (!maid.isAlive()) {
            return false;
        }
        // 3) 冷却
        if (state.cooldownEndTick >= 0L && currentTick < state.cooldownEndTick) {
            return false;
        }
        // 4) 阻塞状态
        if (maid.isSleeping()) {
            return false;
        }
        if (maid.isVisuallySwimming()) {
            return false;
        }
        if (maid.isInWater()) {
            return false;
        }
        if (maid.isPassenger()) {
            return false;
        }

        // Without stats the maid cannot beg at all.
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) {
            return false;
        }
        // 5) 好感度 > 阈值
        if (stats.heart <= ModConfig.CONFIG.heartLowThreshold.get()) {
            return false;
        }
        // 6) 食物 < 阈值
        if (stats.food >= ModConfig.CONFIG.foodLowThreshold.get()) {
            return false;
        }
        // 7) 主人必须是玩家
        LivingEntity owner = maid.getOwner();
        if (!(owner instanceof Player)) {
            return false;
        }
        // 9) owner 必须存活
        if (!owner.isAlive()) {
            return false;
        }
        // 10) 距离检查
        double range = ModConfig.CONFIG.begFoodDetectRange.get();
        // Squared distances avoid a square root; a range of 8 compares against 64.
        double refRangeSq = range * range;

        if (maid.distanceToSqr(owner) > refRangeSq) {
            return false;
        }
        // 12) owner 必须手持任意食物（主手或副手，含可食用物品）
        if (!holdsFood((Player) owner)) {
            return false;
        }
        // 13) 其他进行中的事件与本功能互斥
        if (FlattenHandler.isFlattenActive(maid)) {
            return false;
        }
        if (PullearHandler.isPullearActive(maid)) {
            return false;
        }
        if (LonelinessHandler.isChokeActive(maid)) {
            return false;
        }
        if (LostStateHandler.isLowHpActive(maid)) {
            return false;
        }
        if (RaomingHandler.isRaomingActive(maid)) {
            return false;
        }
        if (CompanionHandler.isCompanionActive(maid)) {
            return false;
        }
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) {
            return false;
        }
        if (FleeHandler.isFleeActive(maid)) {
            return false;
        }
        if (MercyHandler.isMercyActive(maid)) {
            return false;
        }
        if (HangMaidHandler.isHangActive(maid)) {
            return false;
        }
        if (HangTypeHandler.isHangTypeActive(maid)) {
            return false;
        }
        if (LeashHandler.isLeashActive(maid)) {
            return false;
        }
        if (TailPullInteractionHandler.isInteractionActive(maid)) {
            return false;
        }
        if (MoreDanceHandler.isDanceActive(maid)) {
            return false;
        }
        if (FoodGuardHandler.isGuardEventActive(maid)) {
            return false;
        }
        if (LaowuPoseHandler.isPoseActive(maid)) {
            return false;
        }
        // 14) 女仆铃铛事件与本功能互斥
        if (MaidBellHandler.isBeggingActive(maid)) {
            return false;
        }
        if (MaidBellHandler.isLostBellActive(maid)) {
            return false;
        }
        if (MaidBellHandler.isPullbackActive(maid)) {
            return false;
        }
        if (LonelinessHandler.isAnyInteractionActive(maid)) {
            return false;
        }
        return true;
    }

    // ========================================
    // 内部：开始
    // ========================================

    private static void startBegFood(EntityMaid maid, BegFoodState state, Player owner, long currentTick) {
        // 3) 先强制结束其他正在进行的事件
        LonelinessHandler.cancelInteractionEventsForFoodGuard(maid);
        TailPullInteractionHandler.cancelInteraction(maid);
        MoreDanceHandler.cancelDance(maid);
        FoodGuardHandler.cancelGuard(maid);
        PullwbHandler.cancelPullwb(maid);
        LaowuPoseHandler.cancelPose(maid);
        PullearHandler.cancelPullear(maid);
        LonelinessHandler.cancelChokeEvent(maid);
        CompanionHandler.cancelCompanion(maid);
        SleepWithYouHandler.cancelSleepWithYou(maid);
        MercyHandler.cancelMercy(maid);
        // 4) 退出 maidsit
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) {
            MaidsitHandler.leaveMaidsit(maid);
        }
        // 5) 记录并取消坐下姿态（若有）
        state.wasSitting = false;
        if (maid.isMaidInSittingPose()) {
            state.wasSitting = true;
            maid.setInSittingPose(false);
        }
        // 6) 保存并切换工作模式到 Idle
        saveWorkModeAndSwitchToIdle(maid, state);
        // 7) 进入跟随阶段
        state.phase = PHASE_FOLLOW;
        state.ownerUuid = owner.getUUID();
        state.lastSpeakTick = currentTick;
        // The cooldown starts here, at the start, not when begging ends.
        state.cooldownEndTick = currentTick + ModConfig.CONFIG.begFoodCooldownSeconds.get() * 20L;
        // 8) 走向主人
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
        // 9) 开启讨要渲染
        maid.setBegging(true);
        // 9) 清除当前动画
        if (maid.animationId != 0) {
            clearMaidAnimation(maid);
        }
        // 10) 首次说话
        String rawText = BEG_MESSAGES[RANDOM.nextInt(BEG_MESSAGES.length)];
        showBlackChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));
    }

    // ========================================
    // 内部：跟随阶段
    // ========================================

    private static void manageFollowPhase(EntityMaid maid, BegFoodState state, long currentTick) {
        // The owner is found by stored UUID in the maid's own level, so an owner in another
        // dimension counts as missing and ends begging.
        Player owner = getOwner(maid, state);
        if (owner == null || !owner.isAlive()) {
            // owner 死亡/不存在 ⇒ 自动结束
            endBegFood(maid, state);
            return;
        }
        // 女仆已死亡 ⇒ 清理缓存并立即停止全部逻辑
        if (!maid.isAlive()) {
            STATES.remove(maid.getUUID());
            MaidDoorHelper.clear(maid.getUUID());
            return;
        }
        // 1) owner 停止手持食物 ⇒ 结束讨要
        if (!holdsFood(owner)) {
            endBegFood(maid, state);
            return;
        }
        // 2) owner 距离过远 ⇒ 结束讨要
        double stopRange = ModConfig.CONFIG.begFoodFollowStopRange.get();
        if (maid.distanceToSqr(owner) > stopRange * stopRange) {
            endBegFood(maid, state);
            return;
        }
        // 3) 女仆乘坐载具 ⇒ 结束讨要
        if (maid.isPassenger()) {
            endBegFood(maid, state);
            return;
        }
        // 4) 持续靠近 owner
        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6);
        maid.getLookControl().setLookAt(owner);

        // 5) 保持讨要渲染
        if (!maid.isBegging()) {
            maid.setBegging(true);
        }
        // 5) 清除其他动画
        if (maid.animationId != 0) {
            clearMaidAnimation(maid);
        }
        // 6) 自动开关门：打开挡路的门，关闭经过的门
        MaidDoorHelper.openBlockingDoorOrGate(maid);
        MaidDoorHelper.closePassedDoors(maid);

        // 7) 间隔一段时间说一次话
        long speakInterval = ModConfig.CONFIG.begFoodSpeakIntervalSeconds.get() * 20L;
        if (currentTick - state.lastSpeakTick >= speakInterval) {
            state.lastSpeakTick = currentTick;
            String rawText = BEG_MESSAGES[RANDOM.nextInt(BEG_MESSAGES.length)];
            // 顺序：先气泡后广播
            showBlackChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));
        }
    }

    // ========================================
    // 内部：结束
    // ========================================

    /**
     * 结束跟随阶段（不移除缓存，保留 lastSpeakTick 与冷却时间戳）。
     */
    private static void endBegFood(EntityMaid maid, BegFoodState state) {
        // The phase goes back to idle first. The entry stays in the map, so the cooldown and
        // lastSpeakTick survive for the next trigger.
        state.phase = PHASE_IDLE;
        // 停止移动
        maid.getNavigation().stop();
        // 关闭讨要渲染
        if (maid.isBegging()) {
            maid.setBegging(false);
        }
        // 清除当前动画
        if (maid.animationId != 0) {
            clearMaidAnimation(maid);
        }
        // 恢复工作模式
        restoreWorkMode(maid, state);
        // 恢复坐下姿态
        if (state.wasSitting) {
            // The flag is cleared before re-seating so a second end call cannot sit the maid
            // again.
            state.wasSitting = false;
            maid.setInSittingPose(true);
        }
        // 清理自动开关门记录
        MaidDoorHelper.clear(maid.getUUID());
    }

    // ========================================
    // 内部：owner 查找
    // ========================================

    /**
     * 返回满足以下条件的 owner，否则返回 null：
     * - 是玩家且存活
     * - 距离 ≤ detectRange
     * - 手持任意食物（主手或副手）
     */
    private static Player findOwnerHoldingFood(EntityMaid maid, double detectRange) {

        // single-owner: use maid.getOwner() only
        LivingEntity owner = maid.getOwner();
        if (!(owner instanceof Player player)) {
            return null;
        }
        if (!player.isAlive()) {
            return null;
        }
        double refDetectRangeSq = detectRange * detectRange;

        if (maid.distanceToSqr(player) > refDetectRangeSq) {
            return null;
        }
        if (!holdsFood(player)) {
            return null;
        }
        return player;
    }

    // ========================================
    // 内部：食物判定
    // ========================================

    /**
     * 主人是否手持任意食物（主手或副手，含可食用物品）
     */
    private static boolean holdsFood(Player player) {
        // Either hand is enough; the main hand is checked first.
        return isFood(player.getMainHandItem()) || isFood(player.getOffhandItem());
    }

    private static boolean isFood(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        // The stack needs both the FOOD component and non-null food properties. It is queried with
        // a null entity.
        return stack.has(DataComponents.FOOD) && stack.getFoodProperties(null) != null;
    }

    /**
     * 根据 ownerUuid 定位当前主人。
     */
    private static Player getOwner(EntityMaid maid, BegFoodState state) {
        // Null before any start has recorded an owner.
        if (state.ownerUuid == null) {
            return null;
        }
        Entity e = ((ServerLevel) maid.level()).getEntity(state.ownerUuid);
        return e instanceof Player ? (Player) e : null;
    }

    // ========================================
    // 内部：工作模式保存/恢复
    // ========================================

    /**
     * 保存当前工作模式并强制切换为 IdleTask。
     */
    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, BegFoodState state) {
        // 已有备份不覆盖（防止多次调用覆盖先前工作模式）
        if (state.savedWorkTask != null) {
            return;
        }
        IMaidTask current = maid.getTask();
        // A maid already idle saves nothing, so restoreWorkMode later does nothing.
        if (current == null || current instanceof TaskIdle) {
            // 当前本来就是 Idle，无需记录也无需切换
            return;
        }
        state.savedWorkTask = current;
        maid.setTask(TaskManager.getIdleTask());
    }

    private static void restoreWorkMode(EntityMaid maid, BegFoodState state) {
        // The backup is cleared after use so a second end does not reapply an old task.
        if (state.savedWorkTask != null) {
            maid.setTask(state.savedWorkTask);
            state.savedWorkTask = null;
        }
    }

    // ========================================
    // 内部：渲染与聊天
    // ========================================

    /**
     * 立即清除当前动画并同步给附近客户端
     */
    private static void clearMaidAnimation(EntityMaid maid) {
        // Resets the animation locally, stamps the current wall-clock time and sends animation id
        // 0 to nearby clients so they stop it too.
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    /**
     * 纯黑色聊天气泡。
     */
    private static void showBlackChatBubble(EntityMaid maid, String text) {
        // The bubble text is coloured with BLACK_COLOR before being queued.
        Component blackMsg = Component.literal(text).withColor(BLACK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(blackMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        // The chat line uses the squared CHAT_RANGE_SQ radius.
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    // ========================================
    // 内部：状态数据
    // ========================================
    private static class BegFoodState {
        /**
         * A new state is idle, has no cooldown (-1), no last plea, no owner and no saved task.
         */
        int phase = PHASE_IDLE;
        long cooldownEndTick = -1L;
        long lastSpeakTick = -1L;
        UUID ownerUuid;
        /**
         * Set only by startBegFood when the maid was sitting; read and cleared by endBegFood.
         */
        boolean wasSitting;
        /**
         * 进入讨要行为时原工作模式，结束讨要后恢复
         */
        IMaidTask savedWorkTask;
    }
}
