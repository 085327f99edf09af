/*
 * Makes a tame maid freeze in a pose when a player hits her with non-magic damage while her heart
 * value lies in a configured band. onLivingDamage filters the hit and calls triggerPose.
 * triggerPose records the attacker and an end tick in the static STATES map, keyed by maid UUID,
 * then starts the animation, sound and a random line. On each server tick, onMaidTick re-applies
 * the animation, halts navigation and keeps the maid facing the attacker until the end tick, when
 * endPose resets her and drops the entry. Other handlers read isPoseActive and can stop the pose
 * early with cancelPose.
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class LaowuPoseHandler {
    /**
     * Animation number pushed to nearby clients while the pose lasts; endPose resets the animation
     * only if it still holds this value, so an animation another handler set meanwhile is left
     * alone.
     */
    private static final int LAOWU_POSE_ANIM_ID = 0x88;

    /**
     * Chat reach passed to MaidChatMessage.broadcast; the name marks it as a squared distance.
     */
    private static final double CHAT_RANGE_SQ = 400;

    /**
     * Packed 0xRRGGBB colour applied to the speech bubble text.
     */
    private static final int PINK_COLOR = 0xFF69B4;

    private static final Random RANDOM = new Random();

    private LaowuPoseHandler() {
    }

    /**
     * triggerPose picks one of these uniformly, so entries can be added without other changes.
     */
    private static final String[] POSE_MESSAGES = {
        "不...不要过来...",
        "别...别靠近我..."
    };

    /**
     * Active poses keyed by maid UUID; isPoseActive treats presence of an entry as an active pose.
     * It is one static HashMap shared by all levels, and entries leave only through endPose, the
     * death check or the global cleanup.
     */
    private static final Map<UUID, PoseState> STATES = new HashMap<>();

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // The filters run from cheapest to costliest, so only server-side, enabled, tame, living
        // maids reach the conflict checks.
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.laowuPoseEnabled.get()) return;
        if (!maid.isTame()) return;
        if (!maid.isAlive()) return;

        // Compatibility: skip if maid is in any conflicting event/state
        if (FlattenHandler.isFlattenActive(maid)) return;
        if (PullearHandler.isPullearActive(maid)) return;
        if (LonelinessHandler.isChokeActive(maid)) return;
        if (WbhurtHandler.isWbhurtActive(maid)) return;
        if (HangMaidHandler.isHangActive(maid)) return;
        if (HangTypeHandler.isHangTypeActive(maid)) return;
        if (MercyHandler.isMercyActive(maid)) return;
        if (FleeHandler.isFleeActive(maid)) return;
        if (SlapHandler.isSlapActive(maid)) return;
        // Unlike the checks above, this one looks at the damage source, so a hit claimed by the
        // tail-pull handler does not also start a pose.
        if (PullwbHandler.isPullTailHit(maid, event.getSource())) return;

        // Only trigger when attacked by player
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof Player)) return;

        // Ignore magic and indirect magic damage
        if (isMagicDamage(event.getSource())) return;

        // Heart range check
        if (!heartInRange(maid)) return;

        // The instanceof test above guarantees this cast holds.
        triggerPose(maid, (Player) attacker);
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;
        // The cast holds because the client-side case returned above.
        ServerLevel level = (ServerLevel) maid.level();

        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();
        PoseState state = STATES.get(maidId);
        // Maids without a pose return here, so the periodic cleanup below runs only on ticks where
        // a posed maid is ticking.
        if (state == null) return;

        // Flatten and pull-ear events take priority over the pose
        if (FlattenHandler.isFlattenActive(maid)) return;
        // Returning before the expiry check keeps the entry, so the timer keeps running; if it
        // passes endTick meanwhile, the pose ends on the first tick after these events finish.
        if (PullearHandler.isPullearActive(maid)) return;

        // A dead maid's entry is dropped without resetting her animation.
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        // Example: a 3-second duration started at game time 1000 gives endTick 1060, so the pose
        // ends on the first tick at or after 1060.
        if (gameTime >= state.endTick) {
            endPose(maid);
            return;
        }

        // Enforce pose animation (ID 0x88)
        if (maid.animationId != LAOWU_POSE_ANIM_ID) {
            // Re-sent only when something else has changed the animation, which avoids a packet
            // every tick.
            setMaidAnimation(maid, LAOWU_POSE_ANIM_ID);
        }

        // Freeze in place
        maid.getNavigation().stop();

        // Keep looking at the attacker
        Entity attacker = level.getEntity(state.attackerUuid);
        // The attacker is looked up by UUID in this maid's level each tick. If the player has
        // left, died or changed dimension, the maid stops turning but the pose still runs to its
        // end tick.
        if (attacker instanceof LivingEntity livingAttacker && livingAttacker.isAlive()) {
            maid.getLookControl().setLookAt(livingAttacker);
        }

        // Cleanup: periodically drop entries for maids no longer present anywhere
        if (gameTime % 200 == 0) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }
    }

    // ==========================================
    //  Trigger
    // ==========================================

    private static void triggerPose(EntityMaid maid, Player attacker) {
        UUID maidId = maid.getUUID();
        long gameTime = maid.level().getGameTime();

        // computeIfAbsent reuses an existing entry, so a new hit during a pose replaces the
        // attacker and restarts the timer from now instead of stacking.
        PoseState state = STATES.computeIfAbsent(maidId, k -> new PoseState());
        state.attackerUuid = attacker.getUUID();
        // The config value is in seconds; multiplying by 20L turns it into ticks in long
        // arithmetic.
        state.endTick = gameTime + ModConfig.CONFIG.laowuPoseDurationSeconds.get() * 20L;

        // Cancel any conflicting active events before starting
        LonelinessHandler.cancelInteractionEventsForFoodGuard(maid);
        TailPullInteractionHandler.cancelInteraction(maid);
        MoreDanceHandler.cancelDance(maid);
        FoodGuardHandler.cancelGuard(maid);

        // Stop movement and force look at attacker
        maid.getNavigation().stop();
        maid.getLookControl().setLookAt(attacker);

        // Set pose animation (ID 0x88) + play the haiqi sound
        setMaidAnimation(maid, LAOWU_POSE_ANIM_ID);
        maid.playSound(ModSounds.MAID_HAIQI.get(), 1.0f, 1.0f);

        // Chat message + pink bubble
        String rawText = POSE_MESSAGES[RANDOM.nextInt(POSE_MESSAGES.length)];
        // The same raw text goes to the bubble (pink) and to the chat broadcast (uncoloured).
        showPinkChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));
    }

    // ==========================================
    //  End pose
    // ==========================================

    private static void endPose(EntityMaid maid) {
        // The animation is reset and resent only if it is still the pose one; the state entry is
        // removed either way.
        if (maid.animationId == LAOWU_POSE_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
        STATES.remove(maid.getUUID());
    }

    /**
     * Does nothing for a maid without an entry; otherwise it ends the pose exactly as expiry does.
     */
    public static void cancelPose(EntityMaid maid) {
        UUID maidId = maid.getUUID();
        PoseState state = STATES.get(maidId);
        if (state == null) return;
        endPose(maid);
    }

    // ==========================================
    //  Query
    // ==========================================

    public static boolean isPoseActive(EntityMaid maid) {
        // endTick is not compared here, so a pose held past its end by the flatten or pull-ear
        // check still counts as active.
        return STATES.get(maid.getUUID()) != null;
    }

    // ==========================================
    //  Helpers
    // ==========================================

    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        // animationRecordTime uses wall-clock milliseconds, not game ticks.
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

	private static boolean isMagicDamage(DamageSource source) {
		// Both direct and indirect magic are excluded, so magic damage from a player never starts
		// the pose.
		return source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC);
	}

    private static boolean heartInRange(EntityMaid maid) {
        // A maid without stats never qualifies. The band is inclusive at both ends: with min 10
        // and max 50, hearts of 10 and 50 pass and 51 fails.
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats == null) return false;
        int heart = stats.heart;
        return heart >= ModConfig.CONFIG.laowuPoseHeartMin.get() && heart <= ModConfig.CONFIG.laowuPoseHeartMax.get();
    }

    private static void showPinkChatBubble(EntityMaid maid, String text) {
        Component pinkMsg = Component.literal(text).withColor(PINK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pinkMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    // ==========================================
    //  Internal state
    // ==========================================

    private static class PoseState {
        /**
         * triggerPose sets both fields right after the entry is created, so the -1 default is
         * never read by the tick handler.
         */
        UUID attackerUuid;
        long endTick = -1;
    }
}
