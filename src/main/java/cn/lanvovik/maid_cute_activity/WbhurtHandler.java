/*
 * Runs a server-side hold-to-punish interaction between a player holding the PALM item and a maid,
 * with per-maid state kept in static maps keyed by maid UUID. onStart records who holds and when.
 * onMaidTick then promotes the hold to active after HOLD_THRESHOLD_TICKS, and while it is active
 * manageActive pins the maid in front of the player each tick and paces speech, sound and damage.
 * onEnd or the timeout calls endWbhurt, which may schedule a one-off fumowb animation that the
 * tick handler later clears; a release before activation hands off to SlapHandler's left slap.
 * onEnd ignores any maid that has no state or is held by another player, so onStart must come
 * first.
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * 手持 PALM 按住女仆：扯尾巴惩罚。短按触发左甩，按住超过阈值后锁定女仆，松开后结束并可能触发扭完反馈。
 *
 * 流程：
 * - 交互阶段：取消原版交互，不改动状态。
 * - 启动阶段：延迟 activate（避免误触）。
 * - 激活阶段：强制锁定（传送跟随/停导航/锁朝向/免疫击退/动画 195/台词/音效/扣心/扣血）。
 * - 结束阶段：清动画，发结束台词，激活足够久时触发扭完反馈（MoreExpressionHandler 或 fumowb 动画）。
 *
 * FlattenHandler 活跃时不覆盖其动画。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class WbhurtHandler {

    /** 自定义动画 id：195。 */
    public static final int WBHURT_ANIM_ID = 195;

    /**
     * Animation set once as an exit bonus; FUMOWB_ONCE_TICKS is how long it stays before
     * onMaidTick clears it, 137 ticks being about 6.85 seconds at 20 ticks per second.
     */
    private static final int FUMOWB_ANIM_ID = 125;
    private static final int FUMOWB_ONCE_TICKS = 137;

    /** 短按阈值：< 0.3 秒 → 走“左甩女仆”；达到则激活。 */
    private static final int HOLD_THRESHOLD_TICKS = 6;

    /** 超时：> 10 分钟自动结束。 */
    private static final long HOLD_TIMEOUT_TICKS = 20L * 60L * 10L;

    /** 前方锁定距离（像 flatten）。 */
    private static final double FRONT_DISTANCE = 1.5;

    /** 扭完反馈判定：激活超过 5 秒才算“玩够了”。 */
    private static final long BONUS_THRESHOLD_TICKS = 20L * 5L;

    /**
     * Compared against squared distance so no square root is needed: 8 blocks squared gives 64.
     */
    private static final double INTERACT_RANGE_SQ = 64.0; // 8 blocks

    private static final Random RANDOM = new Random();

    private static final String[] PAIN_MESSAGES = {
            "呜呜呜...好疼...",
            "尾巴要扯断了....呜呜",
            "别扯了....呜呜..尾巴.要断了",
            "尾巴好痛啊...",
            "啊啊啊...我的尾巴...呜"
    };

    private static final String[] EXIT_MESSAGES = {
            "太好了，尾巴还在...",
            "以后别欺负我的尾巴了，求求你...",
            "呜呜呜..尾巴扯肿了..."
    };

    /**
     * An entry lives from onStart until release, timeout, player loss, maid death or a disabled
     * config removes it; both this map and FUMOWB_END are shared by every handler here.
     */
    private static final Map<UUID, WbhurtState> STATES = new HashMap<>();

    /** maidUuid -> gameTime when fumowb end (用于临时播放一次 fumowb) */
    private static final Map<UUID, Long> FUMOWB_END = new HashMap<>();

    private WbhurtHandler() {
    }

    /**
     * Returns false on the client, and true only once onMaidTick has promoted the hold;
     * onKnockback relies on it to cancel knockback.
     */
    public static boolean isWbhurtActive(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide) return false;
        WbhurtState st = STATES.get(maid.getUUID());
        return st != null && st.active;
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getTarget() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide) return;

        var player = event.getEntity();
        if (!player.getMainHandItem().is(ModItems.PALM.get())) return;
        // Proceeds if either feature is on, because the same gesture drives both the long hold and
        // the short-press left slap.
        if (!ModConfig.CONFIG.wbhurtFeatureEnabled.get() && !ModConfig.CONFIG.slapLeftFeatureEnabled.get()) return;

        // 阻止原版交互
        event.setCanceled(true);
        // The interaction is consumed with a SUCCESS result, but no hold state is created here;
        // that happens only through onStart.
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * 开始按住：记录玩家与按住起始时间。
     */
    public static void onStart(ServerPlayer player, UUID maidUuid, ServerLevel level, long gameTime) {
        EntityMaid maid = resolveMaid(level, maidUuid);
        if (maid == null) return;
        if (!maid.isAlive()) return;
        if (maid.isPassenger()) return;

        if (!player.getMainHandItem().is(ModItems.PALM.get())) return;

        if (player.distanceToSqr(maid) > INTERACT_RANGE_SQ) return;

        if (!ModConfig.CONFIG.wbhurtFeatureEnabled.get() && !ModConfig.CONFIG.slapLeftFeatureEnabled.get()) {
            return;
        }

        // An existing entry is reused, so a repeat start while active only replaces the holding
        // player and keeps startTick, leaving the timeout clock running.
        WbhurtState st = STATES.computeIfAbsent(maidUuid, k -> new WbhurtState());
        st.playerUuid = player.getUUID();
        if (!st.active) {
            st.startTick = gameTime;
        }
    }

    /**
     * 结束按住：短按触发左甩，激活中则结束惩罚。
     */
    public static void onEnd(ServerPlayer player, UUID maidUuid, ServerLevel level, long gameTime) {
        WbhurtState st = STATES.get(maidUuid);
        if (st == null) return;
        if (!player.getUUID().equals(st.playerUuid)) return;

        EntityMaid maid = resolveMaid(level, maidUuid);
        if (maid == null) {
            STATES.remove(maidUuid);
            return;
        }

        // Not yet active means released before promotion: e.g. start at 1000 and end at 1004 gives
        // held 4 < 6, so a slap fires if enabled; held 6 or more without activation, as when
        // wbhurt is disabled, just drops the state.
        if (!st.active) {
            STATES.remove(maidUuid);
            long held = gameTime - st.startTick;
            if (held < HOLD_THRESHOLD_TICKS && ModConfig.CONFIG.slapLeftFeatureEnabled.get()) {
                SlapHandler.triggerSlapLeft(maid, player);
            }
            return;
        }

        // 结束 wbhurt
        endWbhurt(maid, gameTime, true);
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide) return;
        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        // fumowb 临时结束：不依赖 wbhurt 状态（避免结束后因状态被移除而卡住）
        UUID maidId = maid.getUUID();
        // Checked before the state lookup because endWbhurt has already removed the state when it
        // scheduled fumowb; the animation is cleared only if it is still fumowb, so one set in the
        // meantime survives.
        Long fumEnd = FUMOWB_END.get(maidId);
        if (fumEnd != null && gameTime >= fumEnd) {
            FUMOWB_END.remove(maidId);
            if (maid.animationId == FUMOWB_ANIM_ID) {
                clearMaidAnimationIfMine(maid, FUMOWB_ANIM_ID);
            }
        }

        WbhurtState st = STATES.get(maidId);
        if (st == null) return;

        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        // 全局清理（10秒一次）：清除已不存在女仆的残留状态
        if (gameTime % 200L == 0L) {
            // Runs only when gameTime is a multiple of 200 and this maid has state, so with
            // several such maids it can run more than once in the same tick.
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), FUMOWB_END);
        }

        Player player = level.getPlayerByUUID(st.playerUuid);
        // A null result covers a player who logged out; the level comparison also ends the hold
        // when the player changes dimension.
        if (player == null || !player.isAlive() || player.level() != maid.level()) {
            // 玩家缺失/切换维度：结束本次
            if (st.active) {
                // Only an active hold has set WBHURT_ANIM_ID, so only this branch clears it;
                // neither branch speaks an exit line or grants the bonus.
                STATES.remove(maidId);
                clearMaidAnimationIfMine(maid, WBHURT_ANIM_ID);
            } else {
                STATES.remove(maidId);
            }
            return;
        }

        // 启动延迟：避免误触
        if (!st.active) {
            // With wbhurt disabled the pending state waits for onEnd, which can still resolve a
            // short press into a slap.
            if (!ModConfig.CONFIG.wbhurtFeatureEnabled.get()) return;
            // E.g. startTick 1000 activates on the first tick at 1006 or later.
            if (gameTime - st.startTick >= HOLD_THRESHOLD_TICKS) {
                activate(maid, player, st, gameTime);
            }
            return;
        }

        // 激活中：若配置关闭则直接结束（不触发扭完反馈）
        if (!ModConfig.CONFIG.wbhurtFeatureEnabled.get()) {
            STATES.remove(maidId);
            clearMaidAnimationIfMine(maid, WBHURT_ANIM_ID);
            return;
        }

        // 超时
        if (gameTime - st.startTick > HOLD_TIMEOUT_TICKS) {
            // Measured from the hold's start, not from activation: 12000 ticks, ending with the
            // exit line and possible bonus.
            endWbhurt(maid, gameTime, true);
            return;
        }

        manageActive(maid, player, st, gameTime);
    }

    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (isWbhurtActive(maid)) event.setCanceled(true);
    }

    /**
     * Reached only while st.active is false, so it runs once per hold.
     */
    private static void activate(EntityMaid maid, Player player, WbhurtState st, long gameTime) {
        st.active = true;
        st.activateTick = gameTime;

        // 打断其他事件并取消拍打
        SlapHandler.interruptOtherEvents(maid);
        SlapHandler.cancelSlap(maid);

        // 扣心（仅驯服）
        if (maid.isTame()) {
            MaidStatsHandler.addHeart(maid, -2);
        }

        // 初始化音效/台词节奏
        st.lastSpeakTick = gameTime - speechCooldownTicks();
        // The speech timestamp above is backdated by one cooldown so the first pain line comes on
        // the first manageActive tick, while sound, damage and loading timers start now and wait a
        // full interval.
        st.lastSoundTick = gameTime;
        st.lastDamageTick = gameTime;
        st.lastLoadingSoundTick = gameTime;

        // 进入瞬间先播一句 loading 语音
        LoadingMiddleSounds.playRandom(maid);

        // 锁定朝向：当前 yaw
        st.lockedYRot = maid.getYRot();
        // Rotations captured at activation are reapplied every tick in manageActive, so the maid
        // keeps this facing while she is teleported after the player.
        st.lockedYHeadRot = maid.yHeadRot;
        st.lockedYBodyRot = maid.yBodyRot;

        // 立即播放动画（FlattenHandler 活跃时不覆盖其动画）
        if (!FlattenHandler.isFlattenActive(maid)) {
            setMaidAnimation(maid, WBHURT_ANIM_ID);
        }
    }

    private static void manageActive(EntityMaid maid, Player player, WbhurtState st, long gameTime) {
        // 强制站立（sit/sleep）
        if (maid.isMaidInSittingPose()) maid.setInSittingPose(false);
        if (maid.isSleeping()) maid.stopSleeping();

        // 导航停止
        maid.getNavigation().stop();

        // 锁定在玩家前方（距离 FRONT_DISTANCE）
        float yaw = player.getYRot();
        // The facing vector for a yaw is (-sin, cos): yaw 0 gives offset (0, 1.5) along +Z, and
        // yaw 90 gives (-1.5, 0).
        double offsetX = -Math.sin(Math.toRadians(yaw)) * FRONT_DISTANCE;
        double offsetZ = Math.cos(Math.toRadians(yaw)) * FRONT_DISTANCE;
        maid.teleportTo(player.getX() + offsetX, player.getY(), player.getZ() + offsetZ);

        // 锁定朝向（保持激活时刻朝向）
        maid.setYRot(st.lockedYRot);
        maid.yHeadRot = st.lockedYHeadRot;
        maid.yBodyRot = st.lockedYBodyRot;

        // 视线锁定：朝锁定方向前方看
        clearMaidLookTarget(maid, st.lockedYRot);

        // 速度清零
        maid.setDeltaMovement(0, 0, 0);

        // 动画（避免重复设置导致抖动）
        if (!FlattenHandler.isFlattenActive(maid) && maid.animationId != WBHURT_ANIM_ID) {
            // Sending only when the id differs avoids a network packet every tick.
            setMaidAnimation(maid, WBHURT_ANIM_ID);
        }

        // 台词（黑色）
        if (gameTime - st.lastSpeakTick >= speechCooldownTicks()) {
            st.lastSpeakTick = gameTime;
            String msg = PAIN_MESSAGES[RANDOM.nextInt(PAIN_MESSAGES.length)];
            sayBlackBubble(maid, msg);
        }

        // 音效
        long soundInterval = intervalTicks(ModConfig.CONFIG.wbhurtSoundIntervalSeconds.get());
        // E.g. a configured 1.5 seconds becomes 30 ticks between sounds.
        if (gameTime - st.lastSoundTick >= soundInterval) {
            st.lastSoundTick = gameTime;
            playHurtSound(maid);
        }

        // 边锁定边播 loading 语音（每 4 秒一句）
        if (gameTime - st.lastLoadingSoundTick >= 80L) {
            st.lastLoadingSoundTick = gameTime;
            LoadingMiddleSounds.playRandom(maid);
        }

        // 扣血
        long dmgInterval = intervalTicks(ModConfig.CONFIG.wbhurtDamageIntervalSeconds.get());
        if (gameTime - st.lastDamageTick >= dmgInterval) {
            st.lastDamageTick = gameTime;
            float dmg = ModConfig.CONFIG.wbhurtDamageAmount.get().floatValue();
            // Damage is attributed to the holding player, and knockback from it is cancelled by
            // onKnockback while active.
            maid.hurt(maid.damageSources().playerAttack(player), dmg);
        }
    }

    /**
     * Every caller shown passes sayExit as true. The state is removed first, so isWbhurtActive
     * turns false before anything else runs.
     */
    private static void endWbhurt(EntityMaid maid, long gameTime, boolean sayExit) {
        WbhurtState st = STATES.remove(maid.getUUID());

        // E.g. activated at 1006 and ended at 1106 gives 100 >= 100, so the bonus fires; a hold
        // that never activated gets none.
        boolean bonus = st != null && st.active && (gameTime - st.activateTick) >= BONUS_THRESHOLD_TICKS;

        clearMaidAnimationIfMine(maid, WBHURT_ANIM_ID);

        // 台词（黑色）
        if (sayExit) {
            sayBlackBubble(maid, EXIT_MESSAGES[RANDOM.nextInt(EXIT_MESSAGES.length)]);
        }

        // 扭完反馈（激活≥5 秒）
        if (bonus) {
            triggerExitBonus(maid, gameTime);
        }
    }

    private static void triggerExitBonus(EntityMaid maid, long gameTime) {
        // A coin flip; when the flatten animation is active, MoreExpressionHandler runs even if
        // fumowb was picked.
        boolean playFumowb = RANDOM.nextBoolean();

        // fumowb：只播一次，到时由 onMaidTick 清除
        if (playFumowb && !FlattenHandler.isFlattenActive(maid)) {
            setMaidAnimation(maid, FUMOWB_ANIM_ID);
            // Stored as an absolute game time that onMaidTick compares against gameTime.
            FUMOWB_END.put(maid.getUUID(), gameTime + (long) FUMOWB_ONCE_TICKS);
        } else {
            // 多句话/随机表情提示（复用已有 MoreExpressionHandler）
            MoreExpressionHandler.forceTrigger(maid);
        }
    }

    private static long speechCooldownTicks() {
        int sec = ModConfig.CONFIG.wbhurtSpeechCooldownSeconds.get();
        // At least one second: a configured 0 or negative value becomes 20 ticks, and 3 becomes
        // 60.
        return Math.max(1, sec) * 20L;
    }

    private static long intervalTicks(double seconds) {
        // Seconds below 0.1 are raised to 0.1 and results are floored at 2 ticks: 0.25 gives 5
        // ticks and 0.05 gives 2.
        return Math.max(2L, (long) (Math.max(0.1, seconds) * 20.0));
    }

    // 受伤音效：MAID_HURT4~MAID_HURT11
    private static SoundEvent[] hurtSounds;

    /**
     * Built on first use and cached; array order maps config index 1 through 8 to MAID_HURT4
     * through MAID_HURT11.
     */
    private static SoundEvent[] getHurtSounds() {
        if (hurtSounds == null) {
            hurtSounds = new SoundEvent[]{
                    ModSounds.MAID_HURT4.get(),
                    ModSounds.MAID_HURT5.get(),
                    ModSounds.MAID_HURT6.get(),
                    ModSounds.MAID_HURT7.get(),
                    ModSounds.MAID_HURT8.get(),
                    ModSounds.MAID_HURT9.get(),
                    ModSounds.MAID_HURT10.get(),
                    ModSounds.MAID_HURT11.get()
            };
        }
        return hurtSounds;
    }

    private static void playHurtSound(EntityMaid maid) {
        SoundEvent[] sounds = getHurtSounds();
        // An index from 1 to the array length picks a fixed sound, e.g. 3 plays MAID_HURT6; any
        // other value picks at random each time.
        int idx = ModConfig.CONFIG.wbhurtSoundIndex.get();
        if (idx >= 1 && idx <= sounds.length) {
            maid.playSound(sounds[idx - 1], 1.0F, 1.0F);
        } else {
            maid.playSound(sounds[RANDOM.nextInt(sounds.length)], 1.0F, 1.0F);
        }
    }

    // -------- helpers --------

    private static void clearMaidLookTarget(EntityMaid maid, float lockedYRot) {
        // Despite the name, this sets a look target 3 blocks ahead along the locked yaw at eye
        // height, which keeps the head facing the locked direction.
        double rad = Math.toRadians(lockedYRot);
        double lookX = -Math.sin(rad);
        double lookZ = Math.cos(rad);
        double dist = 3.0;
        maid.getLookControl().setLookAt(maid.getX() + lookX * dist, maid.getEyeY(), maid.getZ() + lookZ * dist);
    }

    private static void sayBlackBubble(EntityMaid maid, String text) {
        // The bubble text is coloured 0x000000; the same plain text is also sent through
        // MaidChatMessage.broadcast.
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(Component.literal(text).withColor(0x000000)));
        // 同时广播到附近玩家聊天栏
        MaidChatMessage.broadcast(maid, Component.literal(text), 400.0);
    }

    /**
     * Resets only when the current animation matches, so one set by another handler, such as
     * flatten, is left in place; otherwise it stamps the time and tells nearby clients the id is
     * 0.
     */
    private static void clearMaidAnimationIfMine(EntityMaid maid, int animId) {
        if (maid.animationId == animId) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static EntityMaid resolveMaid(ServerLevel level, UUID uuid) {
        // Gives null when the entity is not loaded in this level or is not a maid.
        return level.getEntity(uuid) instanceof EntityMaid m ? m : null;
    }

    /**
     * activateTick stays -1 until activate sets it; each last*Tick is an absolute game time
     * compared against its interval in manageActive.
     */
    private static final class WbhurtState {
        UUID playerUuid;
        long startTick;
        boolean active;
        long activateTick = -1L;
        float lockedYRot;
        float lockedYHeadRot;
        float lockedYBodyRot;
        long lastSpeakTick;
        long lastSoundTick;
        long lastLoadingSoundTick;
        long lastDamageTick;
    }
}
