/*
 * Tracks a per-maid "bell taken" condition on the server and drives the maid's reactions to it.
 * Right-clicking a maid with an iron sword drops a new bell toward the player, applies a permanent
 * Weakness, and marks her bow as scaled; right-clicking her with a bell undoes all of that. Each
 * maid tick loads her saved flags once, then runs whichever of three timed behaviours applies: a
 * lost-bell animation, a pullback sequence in which she uses a bell she carries to restore
 * herself, or begging that follows the nearest player holding a bell. Damage interrupts all three.
 * State lives in the static STATES map keyed by maid UUID, and the two lasting flags are mirrored
 * into the maid's persistent NBT so they survive reloads.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;

import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.ItemStackHandler;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class MaidBellHandler {

    /**
     * setMaidAnimation writes this id into maid.animationId; endBegging clears the animation only
     * while it still holds this value, so an animation set by other code is left alone.
     */
    public static final int PAINFULBEG_ANIM_ID = 166;
    /**
     * Passed negated to MaidStatsHandler.addHeart, and only on the first steal of a tamed maid.
     */
    private static final int HEART_COST_ON_STEAL = 3;
    /**
     * Amplifiers count from 0, so 9 gives Weakness at level ten.
     */
    private static final int WEAKNESS_AMPLIFIER = 9;

    /**
     * The six lost-bell ids are consecutive (167 to 172); manageLostBellAnimation relies on this
     * when it range-checks animationId, so any new id has to stay inside that range.
     */
    public static final int LOSTBELL1_ANIM_ID = 167;
    public static final int LOSTBELL2_ANIM_ID = 168;
    public static final int LOSTBELL3_ANIM_ID = 169;
    public static final int LOSTBELL4_ANIM_ID = 170;
    public static final int LOSTBELL5_ANIM_ID = 171;
    public static final int LOSTBELL6_ANIM_ID = 172;
    public static final int PULLBACKBELL_ANIM_ID = 173;

    /**
     * Only these two phases exist: idle, or following a player while begging.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_FOLLOW = 1;

    /**
     * 100 ticks is five seconds at 20 ticks per second.
     */
    private static final int BOW_SCALE_RESYNC_INTERVAL_TICKS = 100;

    /**
     * The key under the maid's persistent data that holds a compound with the booleans "bowScaled"
     * and "bellDropped".
     */
    private static final String PERSIST_KEY = "maid_cute_activity:bell";
    /**
     * A squared distance handed to MaidChatMessage.broadcast; 400.0 is 20 squared.
     */
    private static final double CHAT_RANGE_SQ = 400.0;
    private static final int BLACK_COLOR = 0x000000;

    /**
     * One shared generator used for every message and animation choice.
     */
    private static final Random RANDOM = new Random();

    /**
     * One line is picked uniformly, only on the first steal after a restore.
     */
    private static final String[] STEAL_MESSAGES = {
            "呜呜呜，人家的铃铛～",
            "呜呜呜～为什么要抢手人家的铃铛",
            "呜呜呜，不要抢走我的铃铛呀",
            "呜呜呜，求求你，把人家的铃铛还给我吧"
    };

    /**
     * Spoken when begging starts and again every configured speak interval while she follows.
     */
    private static final String[] BEG_MESSAGES = {
            "求...求求你，把我...我的铃铛还给我吧，呜呜呜...",
            "可...可以把铃铛还给我吗...我...我什么都会做的...求求您",
            "呜呜呜...把铃铛还给我吧...我会乖乖听你话的..."
    };

    /**
     * Shared by both ways the bow gets restored: a player handing over a bell, and a finished
     * pullback.
     */
    private static final String[] PULLBACK_MESSAGES = {
            "太好了，我的铃铛还在...",
            "吓死了，幸好铃铛还在...",
            "好害怕啊...还以为要永远失去铃铛了...",
            "求求您...不要再抢走我的铃铛，好吗...",
            "求您别再抢走我的铃铛...我什么都会做的..."
    };

    /**
     * Shared by every level. Entries are created lazily with computeIfAbsent. They are removed
     * when a dead maid ticks, when a follow or pullback tick finds her dead, and by the global
     * cleanup run every 200 game ticks.
     */
    private static final Map<UUID, BellState> STATES = new ConcurrentHashMap<>();

    private MaidBellHandler() {
    }

    /**
     * Matches the model id case-insensitively as a substring, so an id containing "Wine_Fox"
     * lowercases to "wine_fox" and matches. A null maid or a null model id returns false.
     */
    public static boolean isWinefoxMaid(EntityMaid maid) {
        if (maid == null) return false;
        String modelId = maid.getModelId();
        if (modelId == null) return false;
        String lower = modelId.toLowerCase();
        return lower.contains("winefox") || lower.contains("wine_fox");
    }

    /**
     * A maid with no entry counts as not begging.
     */
    public static boolean isBeggingActive(EntityMaid maid) {
        BellState state = STATES.get(maid.getUUID());
        return state != null && state.phase == PHASE_FOLLOW;
    }

    public static boolean isBowScaled(EntityMaid maid) {
        BellState state = STATES.get(maid.getUUID());
        return state != null && state.bowScaled;
    }

    /**
     * Does nothing unless the maid is following a player, so calling it repeatedly is harmless.
     */
    public static void cancelBegging(EntityMaid maid) {
        BellState state = STATES.get(maid.getUUID());
        if (state == null || state.phase != PHASE_FOLLOW) return;
        endBegging(maid, state);
    }

    /**
     * Runs only on the server for a living maid. Cancelling with SUCCESS stops the maid's own
     * right-click handling for these two items; any other held item falls through untouched.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        if (!maid.isAlive()) return;

        ItemStack held = event.getItemStack();
        if (held.is(Items.IRON_SWORD)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            stealBell(maid, event.getEntity());
        } else if (held.is(ModItems.WINE_FOX_BELL.get())) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            restoreBowWithBell(maid, event.getEntity());
        }
    }

    /**
     * Runs on every sword click, not only the first. Repeat clicks skip the drop, sound, messages
     * and heart loss, because bellDropped stays true until the bow is restored. They do reapply
     * Weakness, re-save the flags and start a new animation.
     */
    private static void stealBell(EntityMaid maid, Player player) {
        UUID maidId = maid.getUUID();
        BellState state = STATES.computeIfAbsent(maidId, k -> new BellState());

        boolean firstDrop = !state.bellDropped;

        // Clients are notified only on the change from normal to scaled; after that the tick
        // handler resends every 100 ticks.
        if (!state.bowScaled) {
            state.bowScaled = true;
            syncBowScale(maid, true);
        }

        // The first steal after a restore is the only one that spawns a bell, so repeated sword
        // clicks cannot farm bells.
        if (firstDrop) {
            state.bellDropped = true;
            dropBellTowardPlayer(maid, player);

            maid.playSound(ModSounds.MAID_HURT13.get(), 1.0F, 1.0F);

            String rawText = STEAL_MESSAGES[RANDOM.nextInt(STEAL_MESSAGES.length)];
            showBlackChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));

            if (maid.isTame()) {
                MaidStatsHandler.addHeart(maid, -HEART_COST_ON_STEAL);
            }
        }

        // A duration of -1 makes the effect infinite. With ambient and visible both false, no
        // particles are shown.
        maid.addEffect(new MobEffectInstance(
                MobEffects.WEAKNESS, -1, WEAKNESS_AMPLIFIER, false, false));

        // Written here so the scaled and dropped flags survive a reload. loadBowPersistent reads
        // them back on the maid's first tick once a state entry exists.
        saveBowPersistent(maid, state);

        // Pullback takes priority when it is enabled and the maid both carries a spare bell and is
        // free to act; otherwise the lost-bell animation plays if enabled. If neither starts now,
        // onMaidTick retries pullback on later ticks.
        if (ModConfig.CONFIG.pullbackBellEnabled.get() && hasSpareBell(maid) && canStartPullback(maid)) {
            startPullbackBell(maid, state);
        } else if (ModConfig.CONFIG.lostBellAnimEnabled.get()) {
            startLostBellAnimation(maid, state);
        }
    }

    /**
     * Creates a new bell rather than taking one from the maid's inventory, and spawns it 0.3 below
     * her eye height.
     */
    private static void dropBellTowardPlayer(EntityMaid maid, Player player) {
        ItemStack stack = new ItemStack(ModItems.WINE_FOX_BELL.get());
        ItemEntity item = new ItemEntity(maid.level(),
                maid.getX(),
                maid.getEyeY() - 0.3,
                maid.getZ(),
                stack);

        // Only the horizontal parts of this unit vector are used. For a player three blocks due
        // east, dir is (1, 0, 0) and the motion becomes (0.4, 0.3, 0). A player standing exactly
        // on the maid gives a zero vector, so the item only pops upward.
        Vec3 dir = new Vec3(
                player.getX() - maid.getX(),
                player.getY() - maid.getEyeY(),
                player.getZ() - maid.getZ()).normalize();
        item.setDeltaMovement(dir.x * 0.4, 0.3, dir.z * 0.4);
        // Applies the default pickup delay, so the item can't be collected on the tick it spawns.
        item.setDefaultPickUpDelay();

        maid.level().addFreshEntity(item);
    }

    /**
     * Acts only while the bow is scaled, so clicking a normal maid with a bell is cancelled but
     * changes nothing. It reverses every effect of a steal and ends any lost-bell, pullback or
     * begging activity before clearing the saved data.
     */
    private static void restoreBowWithBell(EntityMaid maid, Player player) {
        BellState state = STATES.get(maid.getUUID());
        if (state == null || !state.bowScaled) return;

        state.bowScaled = false;
        syncBowScale(maid, false);
        maid.removeEffect(MobEffects.WEAKNESS);
        stopLostBellAnimation(maid, state);

        if (state.pullbackInProgress) {
            abortPullback(maid, state);
        }

        if (state.phase == PHASE_FOLLOW) {
            endBegging(maid, state);
        }

        // Resetting this lets the next steal drop a bell again.
        state.bellDropped = false;
        clearBowPersistent(maid);

        // Checks the main hand first and falls back to the off hand, even though the event's hand
        // may have been either one.
        ItemStack held = player.getMainHandItem();
        if (!held.is(ModItems.WINE_FOX_BELL.get())) held = player.getOffhandItem();
        if (held.is(ModItems.WINE_FOX_BELL.get())) {
            // One bell is taken from the hand holding it as the price of restoring the bow.
            held.shrink(1);
        }

        String rawText = PULLBACK_MESSAGES[RANDOM.nextInt(PULLBACK_MESSAGES.length)];
        showBlackChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));
    }

    /**
     * A dying maid drops a bell unless one was already dropped by a steal. The bell falls at her
     * position with no offset, and the dropped flag is saved.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        BellState state = STATES.get(maid.getUUID());
        // If no entry exists yet, one is created so the dropped flag can be recorded and
        // persisted.
        if (state == null) {
            state = STATES.computeIfAbsent(maid.getUUID(), k -> new BellState());
        }
        if (!state.bellDropped) {
            state.bellDropped = true;
            maid.spawnAtLocation(new ItemStack(ModItems.WINE_FOX_BELL.get()), 0.0F);
            saveBowPersistent(maid, state);
        }
    }

    /**
     * The order matters: cleanup, death handling, resync, one-time load, lost-bell animation,
     * pullback, then begging. That way a pullback started this tick blocks begging through
     * canTrigger.
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();

        // Runs on any maid's tick that lands on a multiple of 200 ticks, so with several maids it
        // can run more than once in the same game tick.
        if ((gameTime % 200L) == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        BellState state = STATES.get(maid.getUUID());

        // A dead maid's entry and door-helper data are dropped here, before any state is created
        // for her.
        if (!maid.isAlive()) {
            if (state != null) {
                STATES.remove(maid.getUUID());
                MaidDoorHelper.clear(maid.getUUID());
            }
            return;
        }

        // The resend check runs before a missing entry is created, so a brand-new entry is never
        // resent on its first tick.
        if (state != null && state.bowScaled
                && gameTime - state.lastBowScaleSyncTick >= BOW_SCALE_RESYNC_INTERVAL_TICKS) {
            syncBowScale(maid, true);
            state.lastBowScaleSyncTick = gameTime;
        }

        // Every living maid on the server gets an entry here, including maids that have never lost
        // a bell.
        if (state == null) {
            state = STATES.computeIfAbsent(maid.getUUID(), k -> new BellState());
        }

        // Saved flags are read once for each new entry. After a cleanup removes an entry, the next
        // tick recreates it and reads them again.
        if (!state.loadedPersistent) {
            state.loadedPersistent = true;
            loadBowPersistent(maid, state);
        }

        if (state.lostBellAnimId != 0) {
            manageLostBellAnimation(maid, state, gameTime);
        }

        // Pullback can start without any interaction: a scaled, idle maid that later gets a bell
        // in her hands or inventory starts it on a tick where canStartPullback passes.
        if (state.pullbackInProgress) {
            managePullbackPhase(maid, state, gameTime);
        } else if (ModConfig.CONFIG.pullbackBellEnabled.get()
                && state.bowScaled
                && state.phase == PHASE_IDLE
                && hasSpareBell(maid)
                && canStartPullback(maid)) {
            startPullbackBell(maid, state);
        }

        // Turning begging off in the config ends a begging session already under way on the next
        // tick.
        if (!ModConfig.CONFIG.bellBegEnabled.get()) {
            if (state.phase == PHASE_FOLLOW) endBegging(maid, state);
            return;
        }

        if (state.phase == PHASE_IDLE) {
            tryTriggerBegging(maid, state, gameTime);
        } else if (state.phase == PHASE_FOLLOW) {
            manageFollowPhase(maid, state, gameTime);
        }
    }

    /**
     * Fires before damage is applied. Any hit ends begging, stops the lost-bell animation and
     * aborts a pullback; the bow stays scaled and no bell is used up.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        if (isBeggingActive(maid)) {
            BellState state = STATES.get(maid.getUUID());
            if (state != null) endBegging(maid, state);
        }

        if (isLostBellActive(maid)) {
            BellState state = STATES.get(maid.getUUID());
            if (state != null) stopLostBellAnimation(maid, state);
        }

        if (isPullbackActive(maid)) {
            BellState state = STATES.get(maid.getUUID());
            if (state != null) abortPullback(maid, state);
        }
    }

    /**
     * Begging needs a player holding a bell, within the detect range and in line of sight; when
     * several qualify, the nearest is chosen.
     */
    private static void tryTriggerBegging(EntityMaid maid, BellState state, long gameTime) {
        if (!canTrigger(maid, state, gameTime)) return;

        Player target = findBellHoldingPlayer(maid,
                ModConfig.CONFIG.bellBegDetectRange.get());
        if (target == null) return;

        startBegging(maid, state, target, gameTime);
    }

    /**
     * The cooldown is counted from when begging starts. For example, starting at tick 1000 with a
     * 30-second cooldown sets the end to 1600, so no new begging begins before tick 1600 even if
     * the first one ended early. A value of -1 means no cooldown.
     */
    private static boolean canTrigger(EntityMaid maid, BellState state, long gameTime) {
        if (!ModConfig.CONFIG.bellBegEnabled.get()) return false;
        if (!maid.isAlive()) return false;
        if (!state.bowScaled) return false;
        if (state.lostBellAnimId != 0) return false;
        if (state.pullbackInProgress) return false;
        if (state.cooldownEndTick >= 0 && gameTime < state.cooldownEndTick) return false;
        if (maid.isLeashed()) return false;
        if (maid.isSleeping()) return false;
        if (maid.isVisuallySwimming()) return false;
        // 女仆在水中时不触发求铃
        if (maid.isInWater()) return false;
        if (maid.isPassenger()) return false;
        if (FlattenHandler.isFlattenActive(maid)) return false;
        if (PullearHandler.isPullearActive(maid)) return false;
        if (LonelinessHandler.isChokeActive(maid)) return false;

        if (LostStateHandler.isLowHpActive(maid)) return false;
        if (RaomingHandler.isRaomingActive(maid)) return false;
        if (CompanionHandler.isCompanionActive(maid)) return false;
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) return false;
        if (FleeHandler.isFleeActive(maid)) return false;
        if (MercyHandler.isMercyActive(maid)) return false;
        if (HangMaidHandler.isHangActive(maid)) return false;
        if (HangTypeHandler.isHangTypeActive(maid)) return false;
        if (LeashHandler.isLeashActive(maid)) return false;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return false;
        if (MoreDanceHandler.isDanceActive(maid)) return false;
        if (FoodGuardHandler.isGuardEventActive(maid)) return false;
        if (LaowuPoseHandler.isPoseActive(maid)) return false;

        if (LonelinessHandler.isAnyInteractionActive(maid)) return false;

        return true;
    }

    /**
     * Stopping the lost-bell animation first clears its state, so manageLostBellAnimation does not
     * fight the begging animation.
     */
    private static void startBegging(EntityMaid maid, BellState state, Player target, long gameTime) {
        state.phase = PHASE_FOLLOW;

        String rawText = BEG_MESSAGES[RANDOM.nextInt(BEG_MESSAGES.length)];
        showBlackChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));

        state.lastSpeakTick = gameTime;
        // The multiply by 20L is done in long arithmetic; 30 seconds becomes 600 ticks.
        state.cooldownEndTick = gameTime + ModConfig.CONFIG.bellBegCooldownSeconds.get() * 20L;
        // Stamping the sync tick pushes the next periodic bow resend 100 ticks past the start of
        // begging.
        state.lastBowScaleSyncTick = gameTime;

        stopLostBellAnimation(maid, state);

        maid.getNavigation().stop();
        maid.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 0.6);

        setMaidAnimation(maid, PAINFULBEG_ANIM_ID);
    }

    /**
     * Follows the player using the separate stop range, so begging ends once no bell holder is
     * within that range or in sight. The path is refreshed every tick at speed 0.6.
     */
    private static void manageFollowPhase(EntityMaid maid, BellState state, long gameTime) {
        if (maid.isLeashed()) {
            endBegging(maid, state);
            return;
        }
        if (!maid.isAlive()) {
            STATES.remove(maid.getUUID());
            return;
        }
        if (!state.bowScaled) {
            endBegging(maid, state);
            return;
        }

        Player target = findBellHoldingPlayer(maid,
                ModConfig.CONFIG.bellBegFollowStopRange.get());
        if (target == null) {
            endBegging(maid, state);
            return;
        }

        maid.getNavigation().moveTo(target.getX(), target.getY(), target.getZ(), 0.6);
        maid.getLookControl().setLookAt(target);

        MaidDoorHelper.openBlockingDoorOrGate(maid);
        MaidDoorHelper.closePassedDoors(maid);

        // Puts the begging animation back if something else replaced it while she is still
        // following.
        if (maid.animationId != PAINFULBEG_ANIM_ID) {
            setMaidAnimation(maid, PAINFULBEG_ANIM_ID);
        }

        // With an 8-second interval, that is 160 ticks; after speaking at tick 1000 she next
        // speaks at tick 1160.
        long speakIntervalTicks = ModConfig.CONFIG.bellBegSpeakIntervalSeconds.get() * 20L;
        if (gameTime - state.lastSpeakTick >= speakIntervalTicks) {
            state.lastSpeakTick = gameTime;
            String rawText = BEG_MESSAGES[RANDOM.nextInt(BEG_MESSAGES.length)];
            showBlackChatBubble(maid, rawText);
            broadcastMessage(maid, Component.literal(rawText));
        }
    }

    /**
     * cooldownEndTick is left as it is, so the cooldown set at the start still applies.
     */
    private static void endBegging(EntityMaid maid, BellState state) {
        state.phase = PHASE_IDLE;
        maid.getNavigation().stop();

        if (maid.animationId == PAINFULBEG_ANIM_ID) {
            clearMaidAnimation(maid);
        }
        MaidDoorHelper.clear(maid.getUUID());
    }

    /**
     * Compares squared distances to avoid square roots. Because the comparison is strict, the
     * first player found wins a tie. Only players in the maid's own level are searched.
     */
    private static Player findBellHoldingPlayer(EntityMaid maid, double range) {
        double rangeSq = range * range;
        Player best = null;
        double bestDist = Double.MAX_VALUE;
        for (Player player : maid.level().players()) {
            if (!player.isAlive()) continue;
            if (!holdsWineFoxBell(player)) continue;
            double distSq = maid.distanceToSqr(player);
            if (distSq > rangeSq) continue;
            if (!maid.hasLineOfSight(player)) continue;
            if (distSq < bestDist) {
                bestDist = distSq;
                best = player;
            }
        }
        return best;
    }

    /**
     * A bell in either hand counts.
     */
    private static boolean holdsWineFoxBell(Player player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        return main.is(ModItems.WINE_FOX_BELL.get()) || off.is(ModItems.WINE_FOX_BELL.get());
    }

    /**
     * Sends the entity's network id and the flag to nearby clients, then stamps the resend time if
     * the maid already has an entry.
     */
    private static void syncBowScale(EntityMaid maid, boolean scaled) {
        NetworkHandler.sendToNearby(maid, new MaidBellStatePacket(maid.getId(), scaled));
        BellState state = STATES.get(maid.getUUID());
        if (state != null) {
            state.lastBowScaleSyncTick = ((ServerLevel) maid.level()).getGameTime();
        }
    }

    /**
     * animationRecordTime is wall-clock milliseconds, not game ticks.
     */
    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    /**
     * Id 0 stands for no animation, the same convention lostBellAnimId uses.
     */
    private static void clearMaidAnimation(EntityMaid maid) {
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    /**
     * A missing key leaves the state unchanged. Weakness is added only if the maid has none at
     * all, so an existing Weakness is never replaced. bellDropped is read whether or not the bow
     * is scaled.
     */
    private static void loadBowPersistent(EntityMaid maid, BellState state) {
        CompoundTag persistent = maid.getPersistentData();
        if (!persistent.contains(PERSIST_KEY, Tag.TAG_COMPOUND)) return;
        CompoundTag saved = persistent.getCompound(PERSIST_KEY);
        if (saved.getBoolean("bowScaled")) {
            state.bowScaled = true;
            if (!maid.hasEffect(MobEffects.WEAKNESS)) {
                maid.addEffect(new MobEffectInstance(
                        MobEffects.WEAKNESS, -1, WEAKNESS_AMPLIFIER, false, false));
            }
        }
        state.bellDropped = saved.getBoolean("bellDropped");
    }

    /**
     * Replaces the whole compound each time, so the saved data always matches both current flags.
     */
    private static void saveBowPersistent(EntityMaid maid, BellState state) {
        CompoundTag saved = new CompoundTag();
        saved.putBoolean("bowScaled", state.bowScaled);
        saved.putBoolean("bellDropped", state.bellDropped);
        maid.getPersistentData().put(PERSIST_KEY, saved);
    }

    /**
     * Removing the key makes a later load leave both flags false.
     */
    private static void clearBowPersistent(EntityMaid maid) {
        maid.getPersistentData().remove(PERSIST_KEY);
    }

    /**
     * The text gets an explicit black colour before being queued as a bubble.
     */
    private static void showBlackChatBubble(EntityMaid maid, String text) {
        Component blackMsg = Component.literal(text).withColor(BLACK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(blackMsg));
    }

    private static void broadcastMessage(EntityMaid maid, Component msg) {
        MaidChatMessage.broadcast(maid, msg, CHAT_RANGE_SQ);
    }

    /**
     * Mutable per-maid state changed in place by the server-side handlers.
     */
    private static class BellState {
        boolean bowScaled = false;
        boolean bellDropped = false;
        int phase = PHASE_IDLE;
        /**
         * The -1 tick values mean "not set"; canTrigger checks for it before comparing against the
         * game time.
         */
        long cooldownEndTick = -1;
        long lastSpeakTick = -1;
        long lastBowScaleSyncTick = -1;

        // 遗失态动画（lostbell）相关字段
        int lostBellAnimId = 0;
        /**
         * The game tick at which the current lost-bell animation ends, or -1 while none is
         * running.
         */
        long lostBellEndTick = -1;

        // 还铃态捡铃动画（pullbackbell）相关字段
        boolean pullbackInProgress = false;
        /**
         * The game tick when the pullback finishes and the bow is restored.
         */
        long pullbackEndTick = -1;

        // 持久化加载标记（首次tick时读取NBT并恢复弯弓态效果）。
        boolean loadedPersistent = false;

        // 捡铃前的主手物品备份：若主手本来不是铃铛（如持剑），将原主手物品收入女仆背包，
        // 让主手空出来给铃铛展示。捡铃结束后将此物品从背包取回主手。
        // 若原主手本来就是铃铛，则不备份（直接消耗其中一个即可）。
        net.minecraft.world.item.ItemStack savedMainHandItem = net.minecraft.world.item.ItemStack.EMPTY;
    }

    // 遗失态动画（lostbell1~6）

    /**
     * 查询女仆是否正在播放遗失态动画
     */
    public static boolean isLostBellActive(EntityMaid maid) {
        // True only while a lost-bell animation id is being managed.
        BellState state = STATES.get(maid.getUUID());
        return state != null && state.lostBellAnimId != 0;
    }

    /**
     * 外部系统介入时调用：取消女仆的遗失态动画（不清除铃铛状态，仅停止动画）。
     */
    public static void cancelLostBell(EntityMaid maid) {
        // The bell flags stay as they are, so the maid remains scaled.
        BellState state = STATES.get(maid.getUUID());
        if (state == null || state.lostBellAnimId == 0) return;
        stopLostBellAnimation(maid, state);
    }

    // 还铃态捡铃动画（pullbackbell）

    /**
     * 查询女仆是否正在播放还铃态捡铃动画
     */
    public static boolean isPullbackActive(EntityMaid maid) {
        // True between startPullbackBell and either finishPullback or abortPullback.
        BellState state = STATES.get(maid.getUUID());
        return state != null && state.pullbackInProgress;
    }

    /**
     * 外部系统介入时调用：取消女仆的还铃态捡铃动画（不还铃，仅停止动画）。
     * <p>
     * 与 {@link #cancelLostBell(EntityMaid)} 配套。
     */
    public static void cancelPullback(EntityMaid maid) {
        // Only ends the animation. The bell moved into the main hand and the saved item both stay,
        // so the next pullback starts from that arrangement.
        BellState state = STATES.get(maid.getUUID());
        if (state == null || !state.pullbackInProgress) return;
        abortPullback(maid, state);
    }

    /**
     * With a 5-second duration starting at tick 2000, the animation ends at tick 2100.
     */
    private static void startLostBellAnimation(EntityMaid maid, BellState state) {
        int animId = chooseLostBellAnimation(maid);
        state.lostBellAnimId = animId;
        ServerLevel level = (ServerLevel) maid.level();
        state.lostBellEndTick = level.getGameTime()
                + ModConfig.CONFIG.lostBellAnimDurationSeconds.get() * 20L;
        setMaidAnimation(maid, animId);
    }

    /**
     * 选择遗失态动画ID。
     * <p>
     * 优先级：
     * <ol>
     *   <li>心值 < 阈值时只播放lostbell6</li>
     *   <li>坐下女仆有 30% 概率播放lostbell3</li>
     *   <li>其他情况从pool随机：1、2、4、5、6</li>
     * </ol>
     */
    private static int chooseLostBellAnimation(EntityMaid maid) {
        // A maid without stats is treated as having 50 hearts, so she only gets the forced
        // lostbell6 when the configured threshold is above 50.
        int heart = 50; // 默认心值
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats != null) {
            heart = stats.heart;
        }

        // 心值低于阈值时只播放lostbell6
        if (heart < ModConfig.CONFIG.lostBellAnimHeartThreshold.get()) {
            return LOSTBELL6_ANIM_ID;
        }

        // 坐下女仆有 30% 概率播放lostbell3
        if (maid.isMaidInSittingPose() && RANDOM.nextInt(100) < 30) {
            return LOSTBELL3_ANIM_ID;
        }

        // 从除lostbell3以外的5种动画中随机选择
        int[] pool = {LOSTBELL1_ANIM_ID, LOSTBELL2_ANIM_ID,
                LOSTBELL4_ANIM_ID, LOSTBELL5_ANIM_ID, LOSTBELL6_ANIM_ID};
        return pool[RANDOM.nextInt(pool.length)];
    }

    /**
     * The state is cleared first and the visible animation is reset only if it is still a
     * lost-bell id.
     */
    private static void stopLostBellAnimation(EntityMaid maid, BellState state) {
        if (state.lostBellAnimId == 0) return;
        state.lostBellAnimId = 0;
        state.lostBellEndTick = -1;
        // 仅当动画仍然是遗失态动画时才清除（不覆盖其他动画）
        if (maid.animationId == LOSTBELL1_ANIM_ID || maid.animationId == LOSTBELL2_ANIM_ID
                || maid.animationId == LOSTBELL3_ANIM_ID || maid.animationId == LOSTBELL4_ANIM_ID
                || maid.animationId == LOSTBELL5_ANIM_ID || maid.animationId == LOSTBELL6_ANIM_ID) {
            clearMaidAnimation(maid);
        }
    }

    /**
     * The checks run in a fixed order: timer, restored bow, takeover by another system,
     * overwritten animation, then putting the animation back.
     */
    private static void manageLostBellAnimation(EntityMaid maid, BellState state, long gameTime) {
        if (state.lostBellAnimId == 0) return;

        // 动画计时结束
        if (state.lostBellEndTick >= 0 && gameTime >= state.lostBellEndTick) {
            stopLostBellAnimation(maid, state);
            return;
        }

        // 弯弓已恢复正常，动画结束
        if (!state.bowScaled) {
            stopLostBellAnimation(maid, state);
            return;
        }

        // 被其他互动状态接管时立即停止遗失态动画
        if (LeashHandler.isLeashActive(maid)
                || LostStateHandler.isLowHpActive(maid)
                || RaomingHandler.isRaomingActive(maid)
                || FlattenHandler.isFlattenActive(maid)
                || PullearHandler.isPullearActive(maid)
                || LonelinessHandler.isChokeActive(maid)
                || HangMaidHandler.isHangActive(maid)
                || HangTypeHandler.isHangTypeActive(maid)
                || MercyHandler.isMercyActive(maid)
                || LaowuPoseHandler.isPoseActive(maid)) {
            stopLostBellAnimation(maid, state);
            return;
        }

        // 如果动画ID被其他系统覆盖（非遗失态动画），停止管理
        if (state.lostBellAnimId != maid.animationId
                && (maid.animationId < LOSTBELL1_ANIM_ID || maid.animationId > LOSTBELL6_ANIM_ID)) {
            state.lostBellAnimId = 0;
            state.lostBellEndTick = -1;
            return;
        }

        // 确保动画ID按预期运行
        if (maid.animationId != state.lostBellAnimId) {
            setMaidAnimation(maid, state.lostBellAnimId);
        }
    }

    // 还铃态捡铃动画（pullbackbell）

    /**
     * 检查女仆是否持有至少 1 个铃铛（主手/副手/背包中均算）。
     */
    private static boolean hasSpareBell(EntityMaid maid) {
        // Checks the main hand, the off hand, then every inventory slot; a null inventory simply
        // means no further bells.
        if (maid.getMainHandItem().is(ModItems.WINE_FOX_BELL.get())) return true;
        if (maid.getOffhandItem().is(ModItems.WINE_FOX_BELL.get())) return true;
        ItemStackHandler inv = maid.getMaidInv();
        if (inv != null) {
            for (int i = 0; i < inv.getSlots(); i++) {
                if (inv.getStackInSlot(i).is(ModItems.WINE_FOX_BELL.get())) return true;
            }
        }
        return false;
    }

    /**
     * 检查女仆当前是否允许开始还铃态捡铃动画（复用 canTrigger 中的大部分检查）。
     */
    private static boolean canStartPullback(EntityMaid maid) {
        // Unlike canTrigger, this does not check the leash flag or the begging cooldown, but it
        // does also check EscapeAttackHandler and whether there is backpack room.
        if (!maid.isAlive()) return false;
        if (maid.isSleeping()) return false;
        if (maid.isVisuallySwimming()) return false;
        // 女仆在水中时不发动捡铃动画
        if (maid.isInWater()) return false;
        if (maid.isPassenger()) return false;
        if (FlattenHandler.isFlattenActive(maid)) return false;
        if (PullearHandler.isPullearActive(maid)) return false;
        if (LonelinessHandler.isChokeActive(maid)) return false;

        if (LostStateHandler.isLowHpActive(maid)) return false;
        if (RaomingHandler.isRaomingActive(maid)) return false;
        if (CompanionHandler.isCompanionActive(maid)) return false;
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) return false;
        if (FleeHandler.isFleeActive(maid)) return false;
        if (EscapeAttackHandler.isEscapeAttackActive(maid)) return false;
        if (MercyHandler.isMercyActive(maid)) return false;
        if (HangMaidHandler.isHangActive(maid)) return false;
        if (HangTypeHandler.isHangTypeActive(maid)) return false;
        if (LeashHandler.isLeashActive(maid)) return false;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return false;
        if (MoreDanceHandler.isDanceActive(maid)) return false;
        if (FoodGuardHandler.isGuardEventActive(maid)) return false;
        if (LaowuPoseHandler.isPoseActive(maid)) return false;

        // 主手物品无法收入背包时不发动捡铃，以免主手物品丢失
        ItemStack main = maid.getMainHandItem();
        // moveSpareBellToMainHand replaces the main hand. Refusing here when a non-bell item has
        // no free backpack slot, or is not allowed in the backpack, keeps that item from being
        // overwritten.
        if (!main.isEmpty() && !main.is(ModItems.WINE_FOX_BELL.get())
                && freeBackpackSlotFor(maid, main) < 0) return false;

        // 不影响联动系统中的女仆
        if (LonelinessHandler.isAnyInteractionActive(maid)) return false;

        return true;
    }

    /**
     * Begging and the lost-bell animation are ended first because both would otherwise keep
     * reasserting their own animation.
     */
    private static void startPullbackBell(EntityMaid maid, BellState state) {
        // 先强制停止求铃 / 遗失态动画
        if (state.phase == PHASE_FOLLOW) {
            endBegging(maid, state);
        }
        if (state.lostBellAnimId != 0) {
            stopLostBellAnimation(maid, state);
        }

        // 主手若不是铃铛则把副手或背包里的一个铃铛装入主手，并备份原主手物品
        moveSpareBellToMainHand(maid, state);

        state.pullbackInProgress = true;
        ServerLevel level = (ServerLevel) maid.level();
        // Once this tick is reached, managePullbackPhase calls finishPullback.
        state.pullbackEndTick = level.getGameTime()
                + ModConfig.CONFIG.pullbackBellAnimDurationSeconds.get() * 20L;

        maid.getNavigation().stop();
        setMaidAnimation(maid, PULLBACKBELL_ANIM_ID);
    }

    /**
     * 把副手或背包里的铃铛移到主手（若主手本身就是铃铛则不做任何事）。
     */
    private static void moveSpareBellToMainHand(EntityMaid maid, BellState state) {
        // The bell is taken from the off hand first, otherwise from the first inventory slot
        // holding one; the whole stack moves in either case.
        ItemStack main = maid.getMainHandItem();
        if (main.is(ModItems.WINE_FOX_BELL.get())) return; // 本来就是铃铛

        // 将当前主手非铃铛物品收入女仆背包，并在 state 中备份原主手物品
        // （捡铃结束后 restoreMainHandItem 会将其从背包取回主手）。
        // 若主手本来为空，则 stashIntoMaidBackpack 内部不会做任何事，备份保持 EMPTY 即可。
        state.savedMainHandItem = main.copy();
        stashIntoMaidBackpack(maid, main);
        maid.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.EMPTY);

        // 副手是铃铛 → 移到主手
        ItemStack off = maid.getOffhandItem();
        if (off.is(ModItems.WINE_FOX_BELL.get())) {
            // The entire off-hand stack moves. With three bells, the main hand holds three, and
            // finishPullback uses one and stashes the other two.
            maid.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, off.copy());
            maid.setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, ItemStack.EMPTY);
            return;
        }

        // 背包里有铃铛 → 取一个放到主手
        ItemStackHandler inv = maid.getMaidInv();
        if (inv != null) {
            for (int i = 0; i < inv.getSlots(); i++) {
                ItemStack stack = inv.getStackInSlot(i);
                if (stack.is(ModItems.WINE_FOX_BELL.get())) {
                    maid.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, stack.copy());
                    inv.setStackInSlot(i, ItemStack.EMPTY);
                    return;
                }
            }
        }
    }

    /**
     * 将指定物品尝试收入女仆背包（空闲槽），收入成功后调用方应自行将原槽清空。
     * 若背包满则物品保持原位。返回是否已收入。
     */
    private static boolean stashIntoMaidBackpack(EntityMaid maid, ItemStack stack) {
        // Only uses an empty slot and never merges into a partly filled stack. Returns false for
        // an empty stack or when no slot is free.
        if (stack.isEmpty()) return false;
        int slot = freeBackpackSlotFor(maid, stack);
        if (slot < 0) return false;
        maid.getMaidInv().setStackInSlot(slot, stack.copy());
        return true;
    }

    /** 背包中可放入该物品的第一个空槽，没有则返回 -1。 */
    private static int freeBackpackSlotFor(EntityMaid maid, ItemStack stack) {
        ItemStackHandler inv = maid.getMaidInv();
        if (inv == null) return -1;
        // Items that EntityMaid.canInsertItem rejects never get a slot, so canStartPullback
        // refuses to start while such an item is in the main hand.
        if (!EntityMaid.canInsertItem(stack)) return -1; // 该物品不允许进入背包
        for (int i = 0; i < inv.getSlots(); i++) {
            if (inv.getStackInSlot(i).isEmpty()) return i;
        }
        return -1;
    }

    /**
     * 捡铃结束后将 state 中备份的原主手物品从背包取回主手。
     * <p>
     * 若备份为 EMPTY（原主手本来为空），则不做任何事。
     * 若背包里找不到，则直接将备份放回主手，避免丢物品。
     */
    private static void restoreMainHandItem(EntityMaid maid, BellState state) {
        net.minecraft.world.item.ItemStack saved = state.savedMainHandItem;
        if (saved.isEmpty()) return;

        // 从背包中将之前收入的物品取出来放回主手
        ItemStackHandler inv = maid.getMaidInv();
        if (inv != null) {
            for (int i = 0; i < inv.getSlots(); i++) {
                net.minecraft.world.item.ItemStack slot = inv.getStackInSlot(i);
                if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(slot, saved)
                        && slot.getCount() >= saved.getCount()) {
                    slot.shrink(saved.getCount());
                    // A slot reduced to nothing is explicitly reset to EMPTY.
                    if (slot.isEmpty()) inv.setStackInSlot(i, ItemStack.EMPTY);
                    break;
                }
            }
        }
        // 放回主手
        maid.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, saved.copy());
        state.savedMainHandItem = ItemStack.EMPTY;
    }

    /**
     * Fewer systems interrupt pullback than the lost-bell animation. Once the time is up, the bow
     * is restored even if the animation was replaced along the way.
     */
    private static void managePullbackPhase(EntityMaid maid, BellState state, long gameTime) {
        if (!state.pullbackInProgress) return;

        if (!maid.isAlive()) {
            STATES.remove(maid.getUUID());
            return;
        }

        // 捡铃期间被其他互动接管：取消捡铃
        if (FlattenHandler.isFlattenActive(maid)
                || PullearHandler.isPullearActive(maid)
                || LonelinessHandler.isChokeActive(maid)
                || HangMaidHandler.isHangActive(maid)
                || HangTypeHandler.isHangTypeActive(maid)) {
            abortPullback(maid, state);
            return;
        }

        // 动画持续时间结束 → 还铃
        if (gameTime >= state.pullbackEndTick) {
            finishPullback(maid, state);
            return;
        }

        // 确保动画持续播放
        if (maid.animationId != PULLBACKBELL_ANIM_ID) {
            setMaidAnimation(maid, PULLBACKBELL_ANIM_ID);
        }
    }

    /**
     * 捡铃动画播放完成 → 还铃：恢复弯弓、消耗主手铃铛、移除虚弱效果。
     */
    private static void finishPullback(EntityMaid maid, BellState state) {
        // Clearing the flag first means the next tick will not treat this maid as mid-pullback.
        state.pullbackInProgress = false;
        state.pullbackEndTick = -1;

        // 恢复弯弓
        if (state.bowScaled) {
            state.bowScaled = false;
            syncBowScale(maid, false);
        }
        state.bellDropped = false;
        clearBowPersistent(maid);
        maid.removeEffect(MobEffects.WEAKNESS);

        // 消耗主手中的一个铃铛
        ItemStack main = maid.getMainHandItem();
        // A main hand of three bells drops to two. Those two go into a free slot, or fall at her
        // feet if there is none, and the main hand is emptied. A single bell simply becomes empty.
        if (main.is(ModItems.WINE_FOX_BELL.get())) {
            // Shrinks the live stack in the maid's hand. Any remaining bells are stashed (or
            // dropped when the backpack is full), and the main hand is emptied before the saved
            // item is put back.
            main.shrink(1);
            if (!main.isEmpty()) {
                // 多余铃铛入背包（背包满则掉落在女仆脚下）
                if (!stashIntoMaidBackpack(maid, main)) {
                    maid.spawnAtLocation(main.copy(), 0.0F);
                }
                maid.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            }
        }

        // 恢复捡铃前的主手物品（若原主手不空，则从背包取回主手；原本就是铃铛则不需还原）
        restoreMainHandItem(maid, state);

        // The animation is reset only if it is still the pullback one, leaving any other system's
        // animation in place.
        if (maid.animationId == PULLBACKBELL_ANIM_ID) {
            clearMaidAnimation(maid);
        }

        String rawText = PULLBACK_MESSAGES[RANDOM.nextInt(PULLBACK_MESSAGES.length)];
        showBlackChatBubble(maid, rawText);
        broadcastMessage(maid, Component.literal(rawText));
    }

    /**
     * 外部抢占 → 取消捡铃，不消耗铃铛、不还铃，仅停止捡铃动画。
     */
    private static void abortPullback(EntityMaid maid, BellState state) {
        // The bow stays scaled and the bell stays in her main hand. The next tick's check in
        // onMaidTick can start pullback again.
        state.pullbackInProgress = false;
        state.pullbackEndTick = -1;

        if (maid.animationId == PULLBACKBELL_ANIM_ID) {
            clearMaidAnimation(maid);
        }
    }
}
