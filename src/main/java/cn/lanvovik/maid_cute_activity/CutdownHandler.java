/*
 * Runs the server side of a per-maid "cutdown" state, toggled by a sneaking player using shears on
 * a maid. Starting it cancels the maid's other activities and sets and broadcasts animation id
 * 140. Each maid's flags and timers live in STATES, keyed by UUID. While the state is active and
 * not paused, the maid tick handler keeps the animation set, plays a random hurt sound at the
 * configured interval and shows a red chat-bubble line every 600 ticks. Other handlers use the
 * public methods to query, cancel, pause or resume the state. Entries are dropped when the maid is
 * dead, when the feature is disabled, or when periodic cleanup finds no such entity.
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class CutdownHandler {

    /**
     * 600 ticks is 30 seconds at 20 ticks per second between spoken lines.
     */
    private static final long SAY_INTERVAL_TICKS = 600L;
    private static final double CHAT_RANGE = 20.0;
    private static final double CHAT_RANGE_SQ = CHAT_RANGE * CHAT_RANGE;
    // 受伤音效指定使用 hurt1~hurt6，每次随机选择一个
    private static final Random RANDOM = new Random();
    private static final String[] CUTDOWN_MESSAGES = {
        "身体...好痛啊....",
        "好痛苦 ............",
        "好疼............"
    };
    /**
     * Resolved from the ModSounds holders on first use and then reused; a random index picks one
     * of the six.
     */
    private static SoundEvent[] hurtSounds;

    private static SoundEvent[] getHurtSounds() {
        if (hurtSounds == null) {
            hurtSounds = new SoundEvent[]{
                ModSounds.MAID_HURT1.get(),
                ModSounds.MAID_HURT2.get(),
                ModSounds.MAID_HURT3.get(),
                ModSounds.MAID_HURT4.get(),
                ModSounds.MAID_HURT5.get(),
                ModSounds.MAID_HURT6.get()
            };
        }
        return hurtSounds;
    }

    /**
     * Entries are created on the first qualifying shears click and kept after stopping, so later
     * toggles reuse the same record.
     */
    private static final Map<UUID, CutdownState> STATES = new HashMap<>();

    /** 杀N-140（action=140），使用 cutdown.animation.json 中的 parallel100 动画 */
    public static final int CUTDOWN_ANIM_ID = 140;

    private CutdownHandler() {
    }

    /**
     * Each guard returns without cancelling the event, so other interaction handling continues.
     * Only a sneaking player holding shears on a live server-side maid reaches the toggle, and
     * only while the feature is enabled and neither flatten nor pullear is active.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof EntityMaid maid)) {
            return;
        }
        if (maid.level().isClientSide()) {
            return;
        }
        if (!maid.isAlive()) {
            return;
        }
        if (!ModConfig.CONFIG.cutdownEventEnabled.get()) {
            return;
        }
        if (!event.getEntity().isShiftKeyDown()) {
            return;
        }
        if (!event.getItemStack().is(Items.SHEARS)) {
            return;
        }
        if (FlattenHandler.isFlattenActive(maid)) {
            return;
        }
        if (PullearHandler.isPullearActive(maid)) {
            return;
        }

        // Cancelling with SUCCESS ends interaction handling here, so the shears are not used on
        // the maid any other way.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        UUID maidId = maid.getUUID();
        CutdownState state = STATES.computeIfAbsent(maidId, k -> new CutdownState());

        if (state.active) {
            stopCutdown(maid, state);
        } else {
            // Every other activity these handlers manage is released or cancelled first, so none
            // of them competes with the cutdown animation.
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
            startCutdown(maid, state);
        }
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }

        UUID maidId = maid.getUUID();
        // Maids that never entered cutdown have no entry and cost only this lookup.
        CutdownState state = STATES.get(maidId);
        if (state == null) {
            return;
        }

        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        // Every 200 ticks (10 seconds), entries whose UUID is not an entity in any server level
        // are dropped.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        // Turning the config off mid-cutdown stops the animation on clients and removes the entry,
        // so re-enabling starts from a fresh state.
        if (!ModConfig.CONFIG.cutdownEventEnabled.get()) {
            if (state.active) {
                stopCutdown(maid, state);
            }
            STATES.remove(maidId);
            return;
        }

        if (!state.active) {
            return;
        }

        // A paused state keeps active set, so isCutdownActive still returns true, but the
        // animation is not reasserted and no sound or line is emitted.
        if (state.paused) {
            return;
        }

        // 确保动画持续
        if (maid.animationId != CUTDOWN_ANIM_ID) {
            // Something else changed the animation id. Resetting it and the record time, then
            // sending it to nearby clients, restarts the cutdown animation there.
            maid.animationId = CUTDOWN_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), CUTDOWN_ANIM_ID));
        }

        // 每 N 秒可配置间隔播放受伤音效（随机 hurt1~hurt6）
        long soundIntervalTicks = ModConfig.CONFIG.cutdownSoundIntervalSeconds.get() * 20L;
        if (gameTime - state.lastSoundTick >= soundIntervalTicks) {
            state.lastSoundTick = gameTime;
            SoundEvent[] sounds = getHurtSounds();
            maid.playSound(sounds[RANDOM.nextInt(sounds.length)], 1.0f, 1.0f);
        }

        if (gameTime - state.lastSayTick >= SAY_INTERVAL_TICKS) {
            state.lastSayTick = gameTime;
            String text = CUTDOWN_MESSAGES[RANDOM.nextInt(CUTDOWN_MESSAGES.length)];
            showRedChatBubble(maid, text);
            broadcastMessage(maid, Component.literal(text));
        }
    }

    /**
     * Both timers start at the current game time, so the first sound and the first line each wait
     * a full interval. The animation is sent at once rather than on the next tick.
     */
    private static void startCutdown(EntityMaid maid, CutdownState state) {
        state.active = true;
        long gameTime = ((ServerLevel) maid.level()).getGameTime();
        state.lastSayTick = gameTime;
        state.lastSoundTick = gameTime;

        maid.animationId = CUTDOWN_ANIM_ID;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), CUTDOWN_ANIM_ID));
    }

    /**
     * Also clears paused, so a later start does not begin paused. Animation id 0 is set and sent
     * to nearby clients.
     */
    private static void stopCutdown(EntityMaid maid, CutdownState state) {
        state.active = false;
        state.paused = false;
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    /**
     * Returns true while paused as well, because pausing leaves active set.
     */
    public static boolean isCutdownActive(EntityMaid maid) {
        CutdownState state = STATES.get(maid.getUUID());
        return state != null && state.active;
    }

    /** 外部取消杀N状态 */
    public static void cancelCutdown(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        CutdownState state = STATES.get(maidId);
        if (state != null && state.active) {
            stopCutdown(maid, state);
        }
    }

    /** 暂停杀N，保持状态不清除 */
    public static void pauseCutdown(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        CutdownState state = STATES.get(maidId);
        // Has no effect unless cutdown is active.
        if (state != null && state.active) {
            state.paused = true;
        }
    }

    /** 恢复杀N，并重置说话与音效计时 */
    public static void resumeCutdown(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        CutdownState state = STATES.get(maidId);
        if (state != null && state.active) {
            state.paused = false;
            long gameTime = ((ServerLevel) maid.level()).getGameTime();
            // Resetting both timers keeps a maid that was paused for a long time from playing a
            // sound and a line on the first tick after resuming.
            state.lastSayTick = gameTime;
            state.lastSoundTick = gameTime;
        }
    }

    private static void showRedChatBubble(EntityMaid maid, String text) {
        Component redMsg = Component.literal(text).withColor(0xFF0000);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(redMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        // 聊天频道已禁用，仅聊天泡泡可见
    }

    /**
     * active marks whether cutdown is on. paused suspends the tick effects while cutdown stays on.
     * The two tick fields hold the game time of the last sound and the last line.
     */
    private static class CutdownState {
        boolean active;
        boolean paused;
        long lastSayTick = -1L;
        long lastSoundTick = -1L;
    }
}
