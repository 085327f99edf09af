/*
 * Runs a server-side pet-head interaction for a tamed maid whose owner holds the HAND item.
 * onEntityInteract only cancels the maid's normal right-click handling. onStart and onEnd are
 * called with a player, a maid UUID, a level and a game time: onStart creates a per-maid
 * PetReactionState in STATES, onEnd closes it, and onMaidTick advances it on each maid tick. A
 * release before 6 ticks plays a one-shot animation and pays off 53 ticks later. A longer hold
 * shows a looping animation after 10 ticks and pays off on release or after a timeout.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 摸头动画结束处理与服务端状态机。
 *
 * <p>长按模式：手持 HAND 右键女仆 → 播放摸头循环动画 → 松开右键 → 立即停止动画 → payoff（聊天气泡，复用现有消息池）。</p>
 *
 * <p>点按模式：手持 HAND 右键女仆 → 不播动画 → 松开右键（{@code holdTicks < TAP_THRESHOLD_TICKS}） → 播 53 tick 单次摸头动画 → 动画结束后触发 payoff。</p>
 *
 * <p>所有副作用（气泡、聊天、动画、亲密度 +1 含 120 秒冷却）统一封装在 {@link #payoff}。</p>
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class PetReactionHandler {

    /**
     * These two ids are written to maid.animationId and broadcast to nearby clients.
     * clearMaidAnimationIfMine resets only these two ids, so an animation set by other code is
     * left alone.
     */
    public static final int PETREACTION_ANIM_ID = 177;
    public static final int PETREACTION_HOLD_ANIM_ID = 178;

    /** 等于这个 ticks 数之前松开算"点按"，>= 这个值算"长按"。 */
    private static final int TAP_THRESHOLD_TICKS = 6;
    /** 按住后开始播放长按循环动画前的等待 ticks。 */
    private static final int HOLD_ANIM_DELAY_TICKS = 10;

    /** 点按 payoff 前的等待 tick。 */
    private static final int PETREACTION_ONCE_TICKS = 53;

    /** 状态超时兜底：60s（防止客户端异常导致一直右键不放）。 */
    private static final long HOLD_TIMEOUT_TICKS = 20L * 60L;

    /** 群体冷却窗口：多位玩家各自摸头时只有第一个生效，冷却 120 秒（game ticks）。 */
    private static final long STAT_COOLDOWN_TICKS = 20L * 120L;

    /** 气泡 / 聊天广播范围（格²）。 */
    private static final double CHAT_RANGE_SQ = 20.0 * 20.0;

    /** 手持 HAND 交互距离上限（格²）。 */
    private static final double INTERACT_RANGE_SQ = 8.0 * 8.0;

    private static final Random RANDOM = new Random();

    /**
     * payoff picks one entry with nextInt(length) and sends the same text both to the chat bubble
     * and to nearby chat.
     */
    private static final String[] PET_REACTION_MESSAGES = {
            "被主人摸头了，好开心...",
            "主人再摸摸嘛，人家很喜欢...",
            "主人手心的温度...好温暖..."
    };

    /**
     * Keyed by maid UUID, so a maid has at most one pet reaction, and a later onStart reuses and
     * overwrites its entry. Entries leave the map after a payoff, when the maid dies, or when
     * onEnd can no longer resolve the maid.
     */
    private static final Map<UUID, PetReactionState> STATES = new HashMap<>();
    /**
     * Holds, per maid, the game tick at which the affection cooldown ends; the value is
     * overwritten each time affection is granted.
     */
    private static final Map<UUID, Long> STAT_COOLDOWN_END = new HashMap<>();

    private PetReactionHandler() {
    }

    /**
     * 女仆实体交互：主人手持 HAND 时取消原版交互。
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Only the server copy of the event is handled; on the client the event is not cancelled
        // here.
        if (!(event.getTarget() instanceof EntityMaid maid) || maid.level().isClientSide()) {
            return;
        }
        if (!maid.isAlive()) {
            return;
        }

        Player player = event.getEntity();
        if (!player.getMainHandItem().is(ModItems.HAND.get())) {
            return;
        }
        if (!maid.isTame() || !maid.isOwnedBy(player)) {
            return;
        }

        // The pet state is not created here; cancelling with SUCCESS only stops the maid's own
        // interaction while the HAND item is used on it.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /** 每 tick 维护状态：长按循环保活、点按单次动画结束后 payoff、清理僵尸。 */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }

        UUID maidId = maid.getUUID();
        PetReactionState state = STATES.get(maidId);
        // A maid with no entry returns here, so nothing below runs, including the periodic
        // cleanup, unless that maid is being petted.
        if (state == null) {
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        // Runs when the game time is a multiple of 200, and only during the tick of a maid that
        // has state. If several maids are petted, it can run more than once in the same tick.
        if ((gameTime % 200L) == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        // A dead maid's state is dropped without a payoff; its animation is cleared only if it
        // still holds one of this handler's ids.
        if (!maid.isAlive()) {
            clearMaidAnimationIfMine(maid);
            STATES.remove(maidId);
            return;
        }

        // 活跃状态下强制面向对方，避免寻路 goal / 其他 AI 打岔
        faceStarter(level, maid, state);

        // Tap wait. If the release came at tick 1004, payoffTick is 1057, so payoff runs on the
        // first maid tick at or after 1057 and the entry is then removed.
        if (state.mode == MODE_TAP_WAIT) {
            if (gameTime >= state.payoffTick) {
                payoff(maid, level, gameTime);
                STATES.remove(maidId);
            }
            return;
        }

        // Hold, not yet looping. With startTick 1000 the loop animation begins on the first tick
        // at or after 1010. Returning here skips the timeout check until the loop has started.
        if (state.mode == MODE_HOLD_PENDING) {
            if (gameTime - state.startTick >= HOLD_ANIM_DELAY_TICKS) {
                state.mode = MODE_HOLD_LOOP;
                setMaidAnimation(maid, PETREACTION_HOLD_ANIM_ID);
            }
            return;
        }

        // Re-sends the loop id whenever something else has replaced the maid's animation, so the
        // hold animation keeps showing while the button is held.
        if (maid.animationId != PETREACTION_HOLD_ANIM_ID) {
            setMaidAnimation(maid, PETREACTION_HOLD_ANIM_ID);
        }

        // The comparison is strict, so with startTick 1000 the forced payoff runs at tick 2201 or
        // later. This covers a release that never reaches onEnd.
        if (gameTime - state.startTick > HOLD_TIMEOUT_TICKS) {
            payoff(maid, level, gameTime);
            STATES.remove(maidId);
        }
    }

    /** 启动摸头状态。 */
    public static void onStart(ServerPlayer player, UUID maidUuid, ServerLevel level, long gameTime) {
        EntityMaid maid = resolveMaid(level, maidUuid);
        // No state is created when the maid cannot be resolved, is not owned by this player, or is
        // more than 8 blocks away, or when the player's main hand is not HAND.
        if (!canPetReaction(player, maid)) {
            return;
        }
        if (isBodyLocked(maid)) {
            return;
        }

        // Runs only after both checks pass, so a rejected start leaves the maid's other activities
        // untouched.
        LonelinessHandler.cancelGoheiDanceAndCleanWbForPetReaction(maid);

        // An existing entry is reused. A second start restarts the timer and turns even a pending
        // tap back into HOLD_PENDING, and the new starter becomes the only player onEnd accepts.
        PetReactionState state = STATES.computeIfAbsent(maidUuid, k -> new PetReactionState());
        state.starterPlayer = player.getUUID();
        state.startTick = gameTime;
        state.mode = MODE_HOLD_PENDING;
        state.payoffTick = -1L;

        maid.getLookControl().setLookAt(player);
    }

    /** 判定长按/点按，安排 payoff 或点按单次动画。 */
    public static void onEnd(ServerPlayer player, UUID maidUuid, ServerLevel level, long gameTime) {
        PetReactionState state = STATES.get(maidUuid);
        // The end is ignored when no state exists or when the releasing player is not the starter,
        // so a stray release cannot close another pet.
        if (state == null) {
            return;
        }
        if (!state.starterPlayer.equals(player.getUUID())) {
            return;
        }

        EntityMaid maid = resolveMaid(level, maidUuid);
        // When the maid is gone from the level, the state is dropped with no payoff and no
        // animation reset.
        if (maid == null) {
            STATES.remove(maidUuid);
            return;
        }

        // Measured from the latest onStart. A start at 1000 and an end at 1004 give 4, which is a
        // tap. An end at 1008 gives 8, which is a hold and pays off at once, even though the loop
        // animation would only have started at 1010.
        long holdTicks = gameTime - state.startTick;

        if (holdTicks < TAP_THRESHOLD_TICKS) {
            // 点按：不立即 payoff，让 petreaction 动画跑满 53 tick 后由 onMaidTick 触发 payoff
            state.mode = MODE_TAP_WAIT;
            state.payoffTick = gameTime + PETREACTION_ONCE_TICKS;
            setMaidAnimation(maid, PETREACTION_ANIM_ID);
        } else {
            // 长按：立即 payoff
            payoff(maid, level, gameTime);
            STATES.remove(maidUuid);
        }
    }

    /**
     * 副作用统一入口：聊天 + 气泡 + 亲密度 +1 + 心粒子 + 撤销自动摸头请求。
     * 亲密度按女仆冷却 120s（{@link #STAT_COOLDOWN_END}）。
     */
    private static void payoff(EntityMaid maid, ServerLevel level, long gameTime) {
        // Every payoff sends the text, bubble and particles, resolves the request and clears the
        // animation; only affection and the heart stat depend on the cooldown. Callers remove the
        // STATES entry afterwards.
        UUID maidId = maid.getUUID();

        // 1. 随机挑一句文案（增加变数）
        String rawText = PET_REACTION_MESSAGES[RANDOM.nextInt(PET_REACTION_MESSAGES.length)];
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(Component.literal(rawText)));
        broadcastMessage(maid, Component.literal(rawText));

        // 2. 心粒子
        NetworkHandler.sendToNearby(maid, new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));

        // 3. 群体冷却检查 + 亲密度 +1
        Long cdEnd = STAT_COOLDOWN_END.get(maidId);
        // A grant at tick 5000 sets the end to 7400. A payoff at 7399 then skips affection, and
        // one at 7400 grants it again. The window is kept per maid, so payoffs started by
        // different players share it.
        if (cdEnd == null || gameTime >= cdEnd) {
            var fm = maid.getFavorabilityManager();
            // Even when the favorability manager is null, the heart stat and the cooldown are
            // still recorded.
            if (fm != null) {
                fm.add(1);
            }
            MaidStatsHandler.addHeart(maid, 1);
            STAT_COOLDOWN_END.put(maidId, gameTime + STAT_COOLDOWN_TICKS);
        }

        // 4. 撤销自动摸头请求
        LonelinessHandler.resolveAutoRequestPetHead(maid);

        // 5. 清除本处理器设置的摸头动画
        clearMaidAnimationIfMine(maid);
    }

    /**
     * Re-aims the look control on each tick; when the starter is not found in this level, the
     * maid's gaze is left as it is.
     */
    private static void faceStarter(ServerLevel level, EntityMaid maid, PetReactionState state) {
        Player starter = level.getPlayerByUUID(state.starterPlayer);
        if (starter != null) {
            maid.getLookControl().setLookAt(starter);
        }
    }

    /**
     * Also stores the current wall-clock time and broadcasts id 0 to nearby clients.
     */
    private static void clearMaidAnimationIfMine(EntityMaid maid) {
        if (maid.animationId == PETREACTION_ANIM_ID || maid.animationId == PETREACTION_HOLD_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    /**
     * Writes the id and the current wall-clock time on the server entity, then broadcasts the id
     * to nearby clients.
     */
    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    /**
     * Returns null when the UUID is not loaded in this level or belongs to an entity that is not a
     * maid.
     */
    private static EntityMaid resolveMaid(ServerLevel level, UUID uuid) {
        if (level.getEntity(uuid) instanceof EntityMaid maid) {
            return maid;
        }
        return null;
    }

    /**
     * Uses the same owner and HAND checks as onEntityInteract, plus a distance limit: a squared
     * distance of 64 passes and 64.01 fails.
     */
    private static boolean canPetReaction(ServerPlayer player, EntityMaid maid) {
        if (maid == null) {
            return false;
        }
        if (maid.level().isClientSide() || !maid.isAlive()) {
            return false;
        }
        if (!maid.isTame() || !maid.isOwnedBy(player)) {
            return false;
        }
        if (!player.getMainHandItem().is(ModItems.HAND.get())) {
            return false;
        }
        return player.distanceToSqr(maid) <= INTERACT_RANGE_SQ;
    }

    /**
     * True while any of these handlers reports its state as active or the maid is sleeping; in
     * that case onStart refuses to begin.
     */
    private static boolean isBodyLocked(EntityMaid maid) {
        if (FlattenHandler.isFlattenActive(maid)) {
            return true;
        }
        if (LonelinessHandler.isChokeActive(maid)) {
            return true;
        }
        if (PullearHandler.isPullearActive(maid)) {
            return true;
        }
        if (HangMaidHandler.isHangActive(maid)) {
            return true;
        }
        if (HangTypeHandler.isHangTypeActive(maid)) {
            return true;
        }
        return maid.isSleeping();
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    /**
     * 摸头状态。
     *
     * <p>{@code mode == MODE_TAP_WAIT} 时，{@code payoffTick} 是触发 payoff 的 game tick；
     * 长按/切换到长按模式时 {@code payoffTick} 不使用（为 -1）。</p>
     */
    private static final class PetReactionState {
        /**
         * The player whose onStart created or last refreshed this state; onEnd checks against it,
         * and faceStarter looks it up on each tick.
         */
        UUID starterPlayer;
        /**
         * Game tick of the latest onStart, used as the base for the tap threshold, the loop delay
         * and the timeout.
         */
        long startTick;
        int mode;
        /** {@link #MODE_TAP_WAIT} 时的目标 tick；其他 mode 不使用。 */
        long payoffTick = -1L;
    }

    /**
     * A new state defaults to 0, the hold loop, but onStart always sets HOLD_PENDING before any
     * tick reads the mode.
     */
    private static final int MODE_HOLD_LOOP = 0;
    private static final int MODE_TAP_WAIT = 1;
    private static final int MODE_HOLD_PENDING = 2;
}
