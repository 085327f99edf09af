/*
 * Runs a timed slap reaction for maids on the server. A left-click attack with the palm in the
 * main hand (onAttackEntity), or a call to triggerSlapLeft, leads to triggerSlap. triggerSlap
 * refuses maids in an uninterruptible state, cancels their other activities, picks variant 1 or 2
 * and records a SlapState ending 80 ticks later. Until that end tick, or until the feature is
 * switched off, onMaidTick keeps the slap animation on the maid and her velocity at zero each
 * tick; endSlap then clears the animation. onLivingDamage fixes palm damage at 2 points.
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

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

/**
 * 手持拍打道具（palm）时触发的拍打动画。两个随机子动画：
 * anim=191 -> slap1，anim=192 -> slap2；右键拍打为 193/194。
 * 持续 80 刻（4 秒）。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class SlapHandler {

    public static final int SLAP1_ANIM_ID = 191;
    public static final int SLAP2_ANIM_ID = 192;
    public static final int SLAPLEFT1_ANIM_ID = 193;
    public static final int SLAPLEFT2_ANIM_ID = 194;

    /**
     * A slap triggered at game time 1000 ends on the first tick whose game time is 1080 or later.
     */
    private static final int SLAP_DURATION_TICKS = 80;
    private static final float SLAP_DAMAGE = 2.0F;
    private static final int BLACK_COLOR = 0x000000;

    private static final Random RANDOM = new Random();
    private static final String[] SLAP_MESSAGES = {
            "好疼...",
            "........",
            "呜呜呜..."
    };

    /**
     * Active slaps by maid UUID; having an entry here is what isSlapActive reports and what
     * onMaidTick acts on.
     */
    private static final Map<UUID, SlapState> STATES = new HashMap<>();
    /**
     * Last left-click variant (1 or 2) per maid. It is kept after a slap ends, so alternation
     * carries across slaps, and it is cleared only on death or by the periodic sweep.
     */
    private static final Map<UUID, Integer> LAST_SLAP = new HashMap<>();
    /**
     * The same record for right-click slaps, kept apart so the two kinds alternate independently.
     */
    private static final Map<UUID, Integer> LAST_SLAP_LEFT = new HashMap<>();

    private SlapHandler() {
    }

    /**
     * 玩家攻击实体时触发拍打
     * <p>
     * 检查玩家是否使用了拍打道具，以及目标是否为女仆
     *
     * @param event 攻击实体事件
     */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        net.minecraft.world.entity.player.Player player = event.getEntity();
        // Only the server acts; the client-side copy of the event returns here.
        if (player.level().isClientSide()) {
            return;
        }
        if (!player.getMainHandItem().is(ModItems.PALM.get())) {
            return;
        }

        net.minecraft.world.entity.Entity target = event.getTarget();
        // The sound plays for any living target hit while the palm is held, before the maid, alive
        // and config checks, so non-maids and disabled setups still hear it.
        if (target instanceof net.minecraft.world.entity.LivingEntity livingTarget) {
            playSlapSound(livingTarget);
        }

        if (!(target instanceof EntityMaid maid)) {
            return;
        }
        if (!maid.isAlive()) {
            return;
        }
        if (!ModConfig.CONFIG.slapFeatureEnabled.get()) {
            return;
        }
        triggerSlap(maid, false);
    }

    /**
     * 右键拍打触发道具 — 播放 slapleft 动画
     *
     * @param maid   女仆
     * @param player 右键的玩家
     */
    public static void triggerSlapLeft(EntityMaid maid, net.minecraft.world.entity.player.Player player) {
        // Must run on the server, since triggerSlap casts the maid's level to ServerLevel.
        if (!maid.isAlive()) {
            return;
        }
        if (!ModConfig.CONFIG.slapLeftFeatureEnabled.get()) {
            return;
        }
        // Sound and damage come before triggerSlap's uninterruptible check, so a maid in a wbhurt,
        // flatten or hang state is still hit but gets no animation.
        playSlapSound(maid);
        // If the player holds the palm in the main hand, onLivingDamage also handles this hit and
        // sets it to the same 2 points.
        maid.hurt(maid.damageSources().playerAttack(player), SLAP_DAMAGE);
        // A maid killed by this hit gets no slap state.
        if (!maid.isAlive()) {
            return;
        }
        triggerSlap(maid, true);
    }

    /**
     * 玩家手持拍打道具造成伤害时，将伤害固定为 2 点
     * <p>
     * 处于 wbhurt 状态的女仆不受此影响
     *
     * @param event 生物受伤事件
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (event.getEntity().level().isClientSide()) {
            return;
        }
        // Only damage whose source entity is a player counts; damage from mobs or the environment
        // returns here.
        if (!(event.getSource().getEntity() instanceof net.minecraft.world.entity.player.Player player)) {
            return;
        }
        if (!player.getMainHandItem().is(ModItems.PALM.get())) {
            return;
        }

        if (event.getEntity() instanceof EntityMaid maid && WbhurtHandler.isWbhurtActive(maid)) {
            return;
        }

        // This applies to any entity, not only maids, so every palm hit on a mob or player also
        // deals 2.
        event.setNewDamage(SLAP_DAMAGE);
    }

    /**
     * 每个服务端 Tick 强制 slap 动画并维持零运动
     *
     * @param event 女仆 Tick 事件
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }

        UUID maidId = maid.getUUID();
        SlapState state = STATES.get(maidId);
        if (state == null) {
            return;
        }

        if (!maid.isAlive()) {
            // A dead maid loses both her slap and her alternation history.
            STATES.remove(maidId);
            LAST_SLAP.remove(maidId);
            LAST_SLAP_LEFT.remove(maidId);
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        // Every 200 game ticks the three maps are passed to MaidGlobalCleanup. Only a maid with an
        // active slap gets this far, so no sweep runs while no slap is in progress.
        if (gameTime % 200 == 0) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(level.getServer(), LAST_SLAP.keySet());
            MaidGlobalCleanup.removeKeyIfMissingAnywhere(level.getServer(), LAST_SLAP_LEFT.keySet());
        }

        // The switch checked matches the slap kind, so disabling one kind in the config ends only
        // slaps of that kind, on their next tick.
        boolean featureEnabled = state.rightClickSlap
                ? ModConfig.CONFIG.slapLeftFeatureEnabled.get()
                : ModConfig.CONFIG.slapFeatureEnabled.get();

        // endSlap runs before the state is removed, and it clears the animation only if the maid
        // still shows a slap id.
        if (!featureEnabled || gameTime >= state.endTick) {
            endSlap(maid);
            STATES.remove(maidId);
            return;
        }

        // 重新应用正确的 slap 动画防止被覆盖
        int animId = slapAnimId(state.rightClickSlap, state.slapNum);
        // A packet is sent only after something else has changed the id, not on every tick.
        if (maid.animationId != animId) {
            setMaidAnimation(maid, animId);
        }

        // 防止移动
        Vec3 velocity = maid.getDeltaMovement();
        // Zeroing the velocity each tick, vertical included, holds the maid in place for the whole
        // slap.
        if (velocity.x != 0 || velocity.y != 0 || velocity.z != 0) {
            maid.setDeltaMovement(0, 0, 0);
        }
    }

    public static boolean isSlapActive(EntityMaid maid) {
        return STATES.containsKey(maid.getUUID());
    }

    private static void triggerSlap(EntityMaid maid, boolean rightClickSlap) {
        UUID maidId = maid.getUUID();

        // Returning here leaves any existing state and the alternation history untouched, and no
        // other activity is cancelled.
        if (isUninterruptibleState(maid)) {
            return;
        }

        interruptOtherEvents(maid);

        // 交替选择 slap1 或 slap2，避免连续重复同一个动画
        int slapNum = pickSlapNum(maidId, rightClickSlap);

        // A slap during an active one reuses the state, so the variant switches and the end tick
        // moves to 80 ticks from now, extending the slap.
        SlapState state = STATES.computeIfAbsent(maidId, k -> new SlapState());
        state.slapNum = slapNum;
        state.rightClickSlap = rightClickSlap;
        // The cast requires a server level; the client never reaches this through onAttackEntity.
        state.endTick = ((ServerLevel) maid.level()).getGameTime() + SLAP_DURATION_TICKS;

        setMaidAnimation(maid, slapAnimId(rightClickSlap, slapNum));

        // One of three lines is chosen at random, independent of the variant.
        String rawText = SLAP_MESSAGES[RANDOM.nextInt(SLAP_MESSAGES.length)];
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(
                net.minecraft.network.chat.Component.literal(rawText).withColor(BLACK_COLOR)));
    }

    /**
     * Any slapNum other than 1 maps to the second variant; pickSlapNum only yields 1 or 2.
     */
    private static int slapAnimId(boolean rightClickSlap, int slapNum) {
        if (rightClickSlap) {
            return slapNum == 1 ? SLAPLEFT1_ANIM_ID : SLAPLEFT2_ANIM_ID;
        }
        return slapNum == 1 ? SLAP1_ANIM_ID : SLAP2_ANIM_ID;
    }

    private static int pickSlapNum(UUID maidId, boolean rightClickSlap) {
        Map<UUID, Integer> lastMap = rightClickSlap ? LAST_SLAP_LEFT : LAST_SLAP;
        Integer last = lastMap.get(maidId);
        int num;
        if (last == null) {
            // The first slap picks 1 or 2 at random; after that the number flips on every call,
            // e.g. 2, 1, 2.
            num = RANDOM.nextInt(2) + 1;
        } else {
            num = (last == 1) ? 2 : 1;
        }
        lastMap.put(maidId, num);
        return num;
    }

    /**
     * 取消女仆已激活的其他交互事件，确保拍打动画不被覆盖。
     *
     * @param maid 女仆实体
     */
    public static void interruptOtherEvents(EntityMaid maid) {
        // When reached from triggerSlap, this runs only after the wbhurt, flatten and hang states
        // have been ruled out.
        UUID maidId = maid.getUUID();

        // 取消其他交互事件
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

        // 取消逃跑与逃离攻击状态
        if (FleeHandler.isFleeActive(maid)) {
            FleeHandler.cancelFlee(maid);
        }
        if (EscapeAttackHandler.isEscapeAttackActive(maid)) {
            EscapeAttackHandler.cancelEscapeAttack(maid);
        }

        // 退出 maidsit 状态
        if (MaidsitHandler.isInMaidsit(maidId)) {
            MaidsitHandler.leaveMaidsit(maid);
        }
    }

    /**
     * 检查女仆是否处于无法被拍打打断的状态
     * <p>
     * wbhurt、flatten、hang、hangtype 状态不可打断，其余情况可被拍打打断
     *
     * @param maid 女仆实体
     * @return true 表示处于无法被打断的状态
     */
    private static boolean isUninterruptibleState(EntityMaid maid) {
        if (WbhurtHandler.isWbhurtActive(maid)) {
            return true;
        }
        if (FlattenHandler.isFlattenActive(maid)) {
            return true;
        }
        if (HangMaidHandler.isHangActive(maid)) {
            return true;
        }
        if (HangTypeHandler.isHangTypeActive(maid)) {
            return true;
        }
        return false;
    }

    public static void cancelSlap(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        // endSlap runs only when a slap was active, so calling this on a maid that is not being
        // slapped sends no packet.
        if (STATES.remove(maidId) != null) {
            endSlap(maid);
        }
    }

    /**
     * 在目标位置播放拍打声音（仅服务端）
     *
     * @param target 被拍打的实体
     */
    private static void playSlapSound(net.minecraft.world.entity.LivingEntity target) {
        // On a client-side level, no sound is played.
        if (!(target.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        serverLevel.playSound(null, target.getX(), target.getY(), target.getZ(),
                ModSounds.SLAP.get(), net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void endSlap(EntityMaid maid) {
        // Resets only while one of the four slap ids is still showing, leaving an animation set by
        // another handler untouched.
        if (maid.animationId == SLAP1_ANIM_ID || maid.animationId == SLAP2_ANIM_ID
                || maid.animationId == SLAPLEFT1_ANIM_ID || maid.animationId == SLAPLEFT2_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        // Sends the new id with the maid's network id so nearby clients play the same animation.
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static final class SlapState {
        int slapNum;
        boolean rightClickSlap;
        /**
         * Holds -1 only until triggerSlap sets it, so every state stored in STATES has a real end
         * tick.
         */
        long endTick = -1;
    }
}
