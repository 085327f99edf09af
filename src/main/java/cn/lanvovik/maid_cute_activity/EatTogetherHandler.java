/*
 * Runs a shared-meal activity for tamed maids on the server. An owner's chat trigger makes each
 * nearby eligible maid either trail the owner on a rope animation if her affection is low, or pick
 * a free chair facing a table and walk to it. Per-maid progress lives in a static map keyed by
 * UUID, and the maid tick event drives a phase machine (low follow, walk to chair, seated, flee)
 * that normally ends in one quiet teardown. While seated, a stage counter moves her from begging,
 * to waiting once food appears, to eating after the owner starts eating. Player interaction, an
 * invite reply from the client and damage from the owner decide whether a low-affection maid joins
 * the meal or runs away.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.ai.edible.CakeEdible;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.Type;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import com.github.ysbbbbbb.kaleidoscopecookery.block.decoration.ChairBlock;
import com.github.ysbbbbbb.kaleidoscopecookery.block.decoration.TableBlock;
import com.github.ysbbbbbb.kaleidoscopecookery.block.food.FoodBiteBlock;
import com.github.ysbbbbbb.kaleidoscopecookery.blockentity.decoration.TableBlockEntity;
import com.github.ysbbbbbb.kaleidoscopecookery.entity.SitEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.wrapper.CombinedInvWrapper;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 一起吃饭事件功能
 *
 * <p>由玩家在聊天中发送“#开饭啦”触发。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class EatTogetherHandler {

    /**
     * Values of EatTogetherState.phase; onMaidTick dispatches on them, and any value other than
     * PHASE_IDLE makes isEatTogetherActive return true.
     */
    private static final int PHASE_IDLE = 0;
    private static final int PHASE_LOW_FOLLOW = 1;
    private static final int PHASE_WALK_TO_CHAIR = 2;
    private static final int PHASE_SEATED = 3;
    private static final int PHASE_FLEE = 4;

    /**
     * Sub-stages read only while the phase is PHASE_SEATED: begging at an empty table, waiting
     * once food is present, and eating after the owner is seen eating.
     */
    private static final int STAGE_BEG = 0;
    private static final int STAGE_READY = 1;
    private static final int STAGE_EAT = 2;

    /**
     * Animation ids stored on the maid and broadcast through MaidAnimationPackage;
     * clearMaidAnimation resets to id 0.
     */
    private static final int ROPE_ANIM_ID = 174;
    /**
     * All timeouts and intervals are game ticks compared with level.getGameTime(); for example a
     * walk that starts at tick 1000 is abandoned on the first tick after 1200.
     */
    private static final int WALK_TIMEOUT_TICKS = 200;
    private static final int FLEE_TIMEOUT_TICKS = 500;
    private static final int BEG_SPEAK_INTERVAL_TICKS = 200;
    private static final int READY_SPEAK_INTERVAL_TICKS = 300;
    private static final int BITE_INTERVAL_TICKS = 40;
    private static final int USE_MAINHAND_ANIM_ID = 123;
    /**
     * Ticks after a block bite before clearExpiredBiteUseMainhand resets the bite animation.
     */
    private static final int USE_MAINHAND_PLAY_TAIL_TICKS = 25;
    private static final double CHAT_RANGE = 20.0D;
    /**
     * Squared chat radius (20 × 20 = 400) handed to the chat broadcast in say.
     */
    private static final double CHAT_RANGE_SQ = CHAT_RANGE * CHAT_RANGE;
    private static final int BLACK_COLOR = 0x000000;
    /**
     * Shared generator for every random message and sound pick; each pick is
     * nextInt(array.length), so none of these arrays may be empty.
     */
    private static final Random RANDOM = new Random();

    /**
     * Message pools; say receives one entry chosen at random each time a line is spoken.
     */
    private static final String[] NO_CHAIR_MESSAGES = {
            "主人，好过分，找不到椅子啦...",
            "主人，怎么没有人家的位置...呜呜",
            "主人骗我呜呜...人家都找不到椅子..."
    };
    private static final String[] BEG_MESSAGES = {
            "今天吃什么呢",
            "主人大人，今天有什么好吃的呢",
            "主人大人，我早就饿啦，快点开饭吧～",
            "主人，快上菜啦～"
    };
    private static final String[] FOOD_READY_MESSAGES = {
            "太好啦！是好吃的",
            "是好吃的！主人快点开动吧",
            "看起来好好吃耶～"
    };
    private static final String[] THANKS_MESSAGES = {
            "谢谢主人的食物",
            "谢谢款待～",
            "最喜欢主人啦～"
    };
    private static final String[] REJECT_MESSAGES = {
            "主...主人不想给吃的也没关系，我会好好努力的...",
            "主人，别生气，我...我不吃就是了",
            "主人，别...别生气，我这就远离...别赶我走好么..."
    };
    private static final String[] TABLE_REMOVED_MESSAGES = {
            "呜呜呜，主人怎么把桌子拿走了",
            "主人....是不想让我吃饭吗，呜呜呜...",
            "我是做错什么了吗...为什么把桌子拿走...呜"
    };

    /**
     * Minimum gap between two wait sounds while begging at the table.
     */
    private static final int WAIT_SOUND_COOLDOWN_TICKS = 400;
    /**
     * Built on first use, so the ModSounds suppliers are resolved only when a sound is about to be
     * played rather than when the class loads.
     */
    private static SoundEvent[] waitSounds;
    private static SoundEvent[] fullSounds;

    /**
     * Returns the cached array, filling it with the ten wait sounds the first time it is asked
     * for.
     */
    private static SoundEvent[] getWaitSounds() {
        if (waitSounds == null) {
            waitSounds = new SoundEvent[]{
                    ModSounds.MAID_WAIT1.get(), ModSounds.MAID_WAIT2.get(), ModSounds.MAID_WAIT3.get(),
                    ModSounds.MAID_WAIT4.get(), ModSounds.MAID_WAIT5.get(), ModSounds.MAID_WAIT6.get(),
                    ModSounds.MAID_WAIT7.get(), ModSounds.MAID_WAIT8.get(), ModSounds.MAID_WAIT9.get(),
                    ModSounds.MAID_WAIT10.get()
            };
        }
        return waitSounds;
    }

    /**
     * Same lazy caching as getWaitSounds, for the three sounds played when a meal finishes.
     */
    private static SoundEvent[] getFullSounds() {
        if (fullSounds == null) {
            fullSounds = new SoundEvent[]{
                    ModSounds.MAID_FULL1.get(), ModSounds.MAID_FULL2.get(), ModSounds.MAID_FULL3.get()
            };
        }
        return fullSounds;
    }

    /**
     * Per-maid state keyed by UUID. An entry stays after its activity ends, with the phase set
     * back to idle, and is reused by the next trigger; it is removed when a tick finds the maid
     * dead or by the periodic cleanup.
     */
    private static final Map<UUID, EatTogetherState> STATES = new ConcurrentHashMap<>();

    private EatTogetherHandler() {
    }

    /**
     * Server-side query for other handlers; state only exists on the server, so the client side
     * always gets false.
     */
    public static boolean isEatTogetherActive(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return false;
        EatTogetherState state = STATES.get(maid.getUUID());
        return state != null && state.phase != PHASE_IDLE;
    }

    /**
     * True only while the maid is actually mounted at the table, as opposed to walking or
     * following.
     */
    public static boolean isSeatedInEatTogether(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return false;
        EatTogetherState state = STATES.get(maid.getUUID());
        return state != null && state.phase == PHASE_SEATED;
    }

    /**
     * 女仆被拒绝后跑远的一段时间内返回 true，用于暂停跟随主人。
     */
    public static boolean isFollowModeSuppressed(EntityMaid maid) {
        // A value of -1 means no suppression. rejectMaid sets it to gameTime plus the flee timeout
        // and it outlives the flee itself: a rejection at tick 5000 keeps returning true until
        // 5500 even if the maid reached her flee target earlier.
        if (maid == null || maid.level().isClientSide()) return false;
        EatTogetherState state = STATES.get(maid.getUUID());
        if (state == null) return false;
        if (state.followSuppressUntilTick < 0L) return false;
        return maid.level().getGameTime() < state.followSuppressUntilTick;
    }

    /**
     * Lets other handlers stop the activity; a maid with no state or an idle one is left alone,
     * otherwise the quiet teardown runs with no message and no affection change.
     */
    public static void cancelEatTogether(EntityMaid maid) {
        EatTogetherState state = STATES.get(maid.getUUID());
        if (state == null || state.phase == PHASE_IDLE) return;
        endEatTogetherQuiet(maid, state);
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        // Only an exact match after trimming starts the meal; the chat message is cancelled so the
        // trigger text is not shown to other players.
        if (!ModConfig.CONFIG.eatTogetherEnabled.get()) return;
        if (event.getRawText() == null) return;
        if (!event.getRawText().trim().equals("#开饭啦")) {
            return;
        }
        event.setCanceled(true);
        triggerEatTogetherForPlayer(event.getPlayer());
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        // Every maid's server tick passes through here, even maids that never joined, so the early
        // returns keep the cost low.
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        // Housekeeping runs on ticks where gameTime is a multiple of 200; it is called from
        // whichever maid is ticking, so with several maids it can run more than once on such a
        // tick.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
            MaidDoorHelper.cleanupStale(level);
        }

        EatTogetherState state = STATES.get(maidId);
        if (state == null) return;

        // A dead maid's entry is dropped outright instead of running the teardown, which would try
        // to restore pose, item and task on her.
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            MaidDoorHelper.clear(maidId);
            return;
        }

        // Turning the feature off in the config ends a running activity on the next tick but keeps
        // the entry.
        if (!ModConfig.CONFIG.eatTogetherEnabled.get()) {
            if (state.phase != PHASE_IDLE) endEatTogetherQuiet(maid, state);
            return;
        }

        // PHASE_IDLE reaches the default branch and does nothing, so idle entries only cost a map
        // lookup.
        switch (state.phase) {
            case PHASE_LOW_FOLLOW -> manageLowFollow(maid, state, gameTime);
            case PHASE_WALK_TO_CHAIR -> manageWalkToChair(maid, state, gameTime);
            case PHASE_SEATED -> manageSeated(maid, state, level, gameTime);
            case PHASE_FLEE -> manageFlee(maid, state, gameTime);
            default -> {
            }
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // An empty-handed owner right-clicking a maid in low follow gets the invite sent to their
        // client; the normal maid interaction is cancelled and the answer comes back through
        // onInviteChoice.
        if (!ModConfig.CONFIG.eatTogetherEnabled.get()) return;
        if (!(event.getTarget() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        if (!maid.isAlive()) return;

        Player player = event.getEntity();
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        // Any item in the main hand lets the usual interaction happen instead of the invite.
        if (!player.getMainHandItem().isEmpty()) return;

        EatTogetherState state = STATES.get(maid.getUUID());
        if (state == null || state.phase != PHASE_LOW_FOLLOW) return;
        if (!maid.isOwnedBy(player)) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        PacketDistributor.sendToPlayer(serverPlayer, new EatTogetherInvitePacket(maid.getId()));
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        // The owner hitting a low-affection follower counts as refusing her; the damage event
        // itself is left to go ahead.
        if (!ModConfig.CONFIG.eatTogetherEnabled.get()) return;
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        EatTogetherState state = STATES.get(maid.getUUID());
        if (state == null || state.phase != PHASE_LOW_FOLLOW) return;

        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof Player player)) return;
        if (!maid.isOwnedBy(player)) return;

        rejectMaid(maid, state, (ServerLevel) maid.level(), maid.level().getGameTime());
    }

    /**
     * Handles the client's answer to the invite. Ownership, life and phase are checked again
     * because the answer can arrive after the maid has left low follow.
     */
    public static void onInviteChoice(ServerPlayer player, EntityMaid maid, boolean agree) {
        if (maid.level().isClientSide()) return;
        if (!maid.isOwnedBy(player)) return;
        if (!maid.isAlive()) return;
        EatTogetherState state = STATES.get(maid.getUUID());
        if (state == null || state.phase != PHASE_LOW_FOLLOW) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        if (agree) {
            // Clears the speak timer, then looks for a chair with a fresh empty claim set, so only
            // chairs already holding a SitEntity are avoided.
            state.lastSpeakTick = -1L;
            startNormalFlow(maid, state, player, level, gameTime, new HashSet<>());
        } else {
            rejectMaid(maid, state, level, gameTime);
            // Rejecting through the invite also forces an expression from MoreExpressionHandler;
            // rejecting by damage does not.
            MoreExpressionHandler.forceTriggerForReject(maid);
        }
    }

    /**
     * Collects the owner's maids in a cube of half-width range around the player, then keeps only
     * those inside the sphere of that radius.
     */
    public static void triggerEatTogetherForPlayer(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        long gameTime = level.getGameTime();
        double range = ModConfig.CONFIG.eatTogetherRange.get();
        AABB searchBox = new AABB(
                player.getX() - range, player.getY() - range, player.getZ() - range,
                player.getX() + range, player.getY() + range, player.getZ() + range
        );
        List<EntityMaid> maids = level.getEntitiesOfClass(
                EntityMaid.class, searchBox,
                e -> e.isAlive() && e.isTame() && e.isOwnedBy(player)
        );

        // Shared across the loop so two maids started by the same trigger never head for the same
        // chair before either has sat down.
        Set<BlockPos> claimedChairs = new HashSet<>();

        for (EntityMaid maid : maids) {
            // Cube corners fall outside the sphere: with range 10, a maid 8 blocks along both x
            // and z is about 11.3 away and is skipped.
            if (maid.distanceToSqr(player) > range * range) continue;

            EatTogetherState state = STATES.get(maid.getUUID());
            // Maids already in any non-idle phase are not restarted; canJoin then rules out maids
            // busy with other states.
            if (state != null && state.phase != PHASE_IDLE) continue;
            if (!canJoin(maid)) continue;

            if (state == null) {
                state = STATES.computeIfAbsent(maid.getUUID(), k -> new EatTogetherState());
            }

            // Preparation runs before the affection branch, so both low follow and the normal flow
            // start from a dismounted, idle-task maid with other activities cancelled.
            prepareMaidForEatTogether(maid, state);

            MaidStatsHandler.MaidStats stats = MaidStatsHandler.getOrCreateStats(maid);
            // Missing stats count as 50; below the configured threshold the maid follows on the
            // rope instead of looking for a chair.
            int heart = stats != null ? stats.heart : 50;
            if (heart < ModConfig.CONFIG.heartLowThreshold.get()) {
                startLowFollow(maid, state, player, gameTime);
                continue;
            }

            startNormalFlow(maid, state, player, level, gameTime, claimedChairs);
        }
    }

    /**
     * Cancels competing activities, dismounts the maid and saves her sitting pose and work task so
     * endEatTogetherQuiet can put them back.
     */
    private static void prepareMaidForEatTogether(EntityMaid maid, EatTogetherState state) {
        // 关闭其他事件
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
        BegFoodHandler.cancelBegFood(maid);
        MaidBellHandler.cancelBegging(maid);
        MoreExpressionHandler.cancelMoreExpression(maid);
        AfraidWeaponHandler.cancelAfraidWeapon(maid);

        // Clears follow suppression left over from an earlier rejection.
        state.followSuppressUntilTick = -1L;

        // 退出几个可能冲突的状态
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) {
            MaidsitHandler.leaveMaidsit(maid);
        }
        // The vehicle is captured before dismounting so it can be discarded afterwards; canJoin
        // only lets a riding maid through when the vehicle is a SitEntity.
        if (maid.isPassenger()) {
            Entity vehicle = maid.getVehicle();
            maid.stopRiding();
            if (vehicle != null && vehicle.isAlive()) {
                vehicle.discard();
            }
        }

        // 记录坐姿状态
        if (!state.wasSittingSaved) {
            state.wasSittingSaved = true;
            if (maid.isMaidInSittingPose()) {
                state.wasSitting = true;
                maid.setInSittingPose(false);
            }
        }

        // 保存工作模式
        saveWorkModeAndSwitchToIdle(maid, state);

        // 停止正在使用的物品
        if (maid.isUsingItem()) {
            maid.stopUsingItem();
        }
    }

    /**
     * Enters the rope-follow phase; the maid stays here until the invite is answered, the owner
     * hits her, another exclusive event takes over or the owner is lost, since this phase has no
     * timeout.
     */
    private static void startLowFollow(EntityMaid maid, EatTogetherState state, Player owner, long gameTime) {
        state.phase = PHASE_LOW_FOLLOW;
        state.ownerUuid = owner.getUUID();
        state.phaseStartTick = gameTime;
        state.lastSpeakTick = -1L;

        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }
        maid.getNavigation().stop();

        // 播放绳索动画
        maid.setBegging(false);
        // The animation is set on the server entity and sent to nearby clients so they play it
        // too.
        maid.animationId = ROPE_ANIM_ID;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), ROPE_ANIM_ID));
    }

    private static void manageLowFollow(EntityMaid maid, EatTogetherState state, long gameTime) {
        Player owner = getOwner(maid, state);
        if (owner == null || !owner.isAlive() || !maid.isAlive()) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        if (isHijackedByExclusiveEvent(maid)) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        if (!maid.isAlive()) {
            STATES.remove(maid.getUUID());
            MaidDoorHelper.clear(maid.getUUID());
            return;
        }

        // The path is reissued every tick toward the owner's current position at speed 0.6, so it
        // follows a moving owner.
        maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), 0.6D);
        maid.getLookControl().setLookAt(owner);
        // If some other code changed the animation, the rope animation is resent.
        if (maid.animationId != ROPE_ANIM_ID) {
            maid.animationId = ROPE_ANIM_ID;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), ROPE_ANIM_ID));
        }
        MaidDoorHelper.openBlockingDoorOrGate(maid);
        MaidDoorHelper.closePassedDoors(maid);
    }

    /**
     * Only starts from idle or low follow, so a maid already walking or seated is never redirected
     * by a second trigger.
     */
    private static void startNormalFlow(EntityMaid maid, EatTogetherState state, Player owner,
                                        ServerLevel level, long gameTime, Set<BlockPos> claimedChairs) {
        if (state.phase != PHASE_IDLE && state.phase != PHASE_LOW_FOLLOW) return;

        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }

        double range = ModConfig.CONFIG.eatTogetherRange.get();
        // The chair search is centred on the owner's block position, not on the maid, so chairs
        // must be near the owner.
        SeatTarget target = findSeat(maid, level, owner.blockPosition(), range, claimedChairs);
        if (target == null) {
            noChairExit(maid, state);
            return;
        }

        // The chair is claimed in the trigger's set before the maid starts walking, so later maids
        // in the same loop skip it.
        claimedChairs.add(target.chairPos);

        state.ownerUuid = owner.getUUID();
        state.chairPos = target.chairPos;
        state.tablePos = target.tablePos;
        state.approachPos = target.approachPos;
        state.phase = PHASE_WALK_TO_CHAIR;
        state.phaseStartTick = gameTime;
        state.lastSpeakTick = -1L;

        maid.setBegging(false);
        if (maid.animationId != 0) {
            clearMaidAnimation(maid);
        }

        if (maid.isPassenger()) {
            maid.stopRiding();
        }

        // The maid walks to the free cell beside the chair rather than into the chair block
        // itself.
        Vec3 walkTarget = Vec3.atCenterOf(state.approachPos);
        maid.getNavigation().stop();
        maid.getNavigation().moveTo(walkTarget.x, walkTarget.y, walkTarget.z, 0.6D);
    }

    /**
     * Checks run in this order each tick: the target is still valid, the chair is still free, the
     * maid is close enough to sit, then the timeout.
     */
    private static void manageWalkToChair(EntityMaid maid, EatTogetherState state, long gameTime) {
        if (!maid.isAlive()) {
            STATES.remove(maid.getUUID());
            MaidDoorHelper.clear(maid.getUUID());
            return;
        }

        if (state.chairPos == null || state.tablePos == null) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        if (isHijackedByExclusiveEvent(maid)) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        ServerLevel level = (ServerLevel) maid.level();
        if (!(level.getBlockState(state.chairPos).getBlock() instanceof ChairBlock)
                || !(level.getBlockState(state.tablePos).getBlock() instanceof TableBlock)) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        // A SitEntity now on the chair, from another maid or a player, sends this maid to the
        // nearest other free chair.
        if (seatHasOccupant(level, state.chairPos)) {
            retargetToFreeSeat(maid, state, level, gameTime);
            return;
        }

        // Horizontal distance only, so a height difference does not prevent sitting: with a sit
        // range of 1.5, a maid 1.2 blocks from the chair centre sits even one block lower.
        double chairDistSq = horizontalDistSq(maid, state.chairPos);
        double sitRange = ModConfig.CONFIG.eatTogetherChairSitRange.get();
        if (chairDistSq <= sitRange * sitRange) {
            sitOnChair(maid, state, level, gameTime);
            return;
        }

        // Checked after arrival, so reaching the chair on the last tick still counts;
        // retargetToFreeSeat resets phaseStartTick, giving each new chair a full 200 ticks.
        if (gameTime - state.phaseStartTick > WALK_TIMEOUT_TICKS) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        if (state.approachPos != null) {
            Vec3 walkTarget = Vec3.atCenterOf(state.approachPos);
            maid.getNavigation().moveTo(walkTarget.x, walkTarget.y, walkTarget.z, 0.6D);
        } else {
            maid.getNavigation().moveTo(state.chairPos.getX() + 0.5D, state.chairPos.getY() + 0.5D,
                    state.chairPos.getZ() + 0.5D, 0.6D);
        }
        MaidDoorHelper.openBlockingDoorOrGate(maid);
        MaidDoorHelper.closePassedDoors(maid);
    }

    /**
     * Mounts the maid on a new SitEntity placed at the chair; if mounting fails the seat is
     * discarded and she leaves as if no chair were found.
     */
    private static void sitOnChair(EntityMaid maid, EatTogetherState state, ServerLevel level, long gameTime) {
        BlockState chairState = level.getBlockState(state.chairPos);
        if (!(chairState.getBlock() instanceof ChairBlock)) {
            endEatTogetherQuiet(maid, state);
            return;
        }
        // The chair is checked again because another entity may have taken it since the last
        // walking tick.
        if (seatHasOccupant(level, state.chairPos)) {
            retargetToFreeSeat(maid, state, level, gameTime);
            return;
        }

        if (maid.isPassenger()) {
            maid.stopRiding();
        }

        // The chair's facing sets the yaw of both the seat and the maid; findSeat found the table
        // one block in this direction.
        Direction facing = chairState.getValue(HorizontalDirectionalBlock.FACING);
        SitEntity sitEntity = new SitEntity(level, state.chairPos, 0.5125D);
        sitEntity.setYRot(facing.toYRot());
        level.addFreshEntity(sitEntity);

        if (!maid.startRiding(sitEntity, true)) {
            sitEntity.discard();
            noChairExit(maid, state);
            return;
        }

        maid.setYRot(facing.toYRot());
        maid.yBodyRot = facing.toYRot();

        state.phase = PHASE_SEATED;
        state.phaseStartTick = gameTime;
        state.lastSpeakTick = -1L;
        // nextBiteTick is only given a real value by enterStageEat.
        state.nextBiteTick = -1L;

        // The starting stage depends on whether food is already on or around the table when she
        // sits.
        if (hasFoodOnTable(level, state.tablePos)) {
            enterStageReady(maid, state, gameTime);
        } else {
            enterStageBeg(maid, state, gameTime);
        }
    }

    /**
     * nextWaitSoundTick is set to now, so the first begging tick plays a wait sound at once; the
     * spoken line here also restarts the 200-tick speech interval.
     */
    private static void enterStageBeg(EntityMaid maid, EatTogetherState state, long gameTime) {
        state.stage = STAGE_BEG;
        state.lastSpeakTick = gameTime;
        state.nextWaitSoundTick = gameTime;
        maid.setBegging(true);
        if (maid.animationId != 0) {
            clearMaidAnimation(maid);
        }
        String msg = BEG_MESSAGES[RANDOM.nextInt(BEG_MESSAGES.length)];
        say(maid, msg);
    }

    /**
     * Begging is switched off so the pose matches seeing food; the line spoken here restarts the
     * 300-tick ready interval.
     */
    private static void enterStageReady(EntityMaid maid, EatTogetherState state, long gameTime) {
        state.stage = STAGE_READY;
        state.lastSpeakTick = gameTime;
        if (maid.isBegging()) {
            maid.setBegging(false);
        }
        if (maid.animationId != 0) {
            clearMaidAnimation(maid);
        }
        String msg = FOOD_READY_MESSAGES[RANDOM.nextInt(FOOD_READY_MESSAGES.length)];
        say(maid, msg);
    }

    /**
     * Runs every tick while seated. A missing chair ends quietly, a missing table ends with the
     * table-removed line and lost affection, and a maid who is no longer riding ends quietly.
     */
    private static void manageSeated(EntityMaid maid, EatTogetherState state, ServerLevel level, long gameTime) {
        if (!maid.isAlive()) {
            STATES.remove(maid.getUUID());
            MaidDoorHelper.clear(maid.getUUID());
            return;
        }

        if (isHijackedByExclusiveEvent(maid)) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        if (state.chairPos == null || state.tablePos == null) {
            endEatTogetherQuiet(maid, state);
            return;
        }
        if (!(level.getBlockState(state.chairPos).getBlock() instanceof ChairBlock)) {
            endEatTogetherQuiet(maid, state);
            return;
        }
        if (!(level.getBlockState(state.tablePos).getBlock() instanceof TableBlock)) {
            tableRemovedExit(maid, state);
            return;
        }

        if (!maid.isPassenger()) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        // The owner is only required after 2400 ticks outside the eating stage; before that an
        // absent or dead owner does not end the meal.
        if (state.stage != STAGE_EAT && gameTime - state.phaseStartTick > 2400L) {
            Player owner = getOwner(maid, state);
            if (owner == null || !owner.isAlive()) {
                endEatTogetherQuiet(maid, state);
                return;
            }
        }

        // Looks at the table's centre at a height one block above the maid.
        maid.getLookControl().setLookAt(
                state.tablePos.getX() + 0.5D,
                maid.getY() + 1.0D,
                state.tablePos.getZ() + 0.5D
        );

        // Food presence is read once per tick and shared by every stage branch.
        boolean foodNow = hasFoodOnTable(level, state.tablePos);
        switch (state.stage) {
            case STAGE_BEG -> {
                if (!maid.isBegging()) {
                    maid.setBegging(true);
                }
                // With lastSpeakTick at 1000, the next begging line comes at tick 1200 or later.
                if (gameTime - state.lastSpeakTick >= BEG_SPEAK_INTERVAL_TICKS) {
                    state.lastSpeakTick = gameTime;
                    String msg = BEG_MESSAGES[RANDOM.nextInt(BEG_MESSAGES.length)];
                    say(maid, msg);
                }
                if (gameTime >= state.nextWaitSoundTick) {
                    state.nextWaitSoundTick = gameTime + WAIT_SOUND_COOLDOWN_TICKS;
                    SoundEvent[] waits = getWaitSounds();
                    maid.playSound(waits[RANDOM.nextInt(waits.length)], 1.0F, 1.0F);
                }
                // Food showing up moves to the ready stage on the same tick, which speaks a ready
                // line at once.
                if (foodNow) {
                    enterStageReady(maid, state, gameTime);
                }
            }
            case STAGE_READY -> {
                // Food taken away again sends the maid back to begging.
                if (!foodNow) {
                    enterStageBeg(maid, state, gameTime);
                    return;
                }
                if (gameTime - state.lastSpeakTick >= READY_SPEAK_INTERVAL_TICKS) {
                    state.lastSpeakTick = gameTime;
                    String msg = FOOD_READY_MESSAGES[RANDOM.nextInt(FOOD_READY_MESSAGES.length)];
                    say(maid, msg);
                }
                // The maid only starts eating once the owner is using a food item.
                if (isOwnerEating(maid, state)) {
                    enterStageEat(maid, state, gameTime);
                }
            }
            case STAGE_EAT -> {
                if (maid.isBegging()) {
                    maid.setBegging(false);
                }

                // Clears the block-bite animation once its tail has passed, before the decision to
                // bite again.
                clearExpiredBiteUseMainhand(maid, state, gameTime);

                // While she is still using a food item taken from the table, no further bite is
                // attempted.
                if (maid.isUsingItem()) {
                    return;
                }

                if (foodNow) {
                    // A bite that fails leaves nextBiteTick alone, so it is retried on the next
                    // tick; a success waits 40 ticks.
                    if (gameTime >= state.nextBiteTick && eatOneBite(maid, state, level, gameTime)) {
                        state.nextBiteTick = gameTime + BITE_INTERVAL_TICKS;
                    }
                } else {
                    // Running out of food ends the meal only if she ate at least once; otherwise,
                    // for example if the food was removed before her first bite, she goes back to
                    // begging.
                    if (state.ateSomething) {
                        finishEatTogether(maid, state);
                    } else {
                        enterStageBeg(maid, state, gameTime);
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Resets the eating flags; nextBiteTick is set to now so the first bite can happen on the next
     * seated tick.
     */
    private static void enterStageEat(EntityMaid maid, EatTogetherState state, long gameTime) {
        state.stage = STAGE_EAT;
        state.lastSpeakTick = -1L;
        state.ateSomething = false;
        state.useMainhandClearTick = -1L;
        state.nextBiteTick = gameTime;
        if (maid.isBegging()) {
            maid.setBegging(false);
        }
        if (maid.animationId != 0) {
            clearMaidAnimation(maid);
        }
    }

    /**
     * Takes one bite, preferring food items in the table's own inventory and falling back to a
     * cake or bite-able food block nearby. Returns false when nothing could be eaten, which keeps
     * the caller's bite timer unchanged.
     */
    private static boolean eatOneBite(EntityMaid maid, EatTogetherState state, ServerLevel level, long gameTime) {
        if (maid.isUsingItem()) return false;
        if (state.tablePos == null) return false;

        if (level.getBlockEntity(state.tablePos) instanceof TableBlockEntity table) {
            ItemStackHandler inv = table.getItems();
            ItemStack food = ItemStack.EMPTY;
            int foodIndex = -1;
            // Slots are searched from last to first, so the highest-index food item is eaten
            // first.
            for (int i = inv.getSlots() - 1; i >= 0; i--) {
                ItemStack stack = inv.getStackInSlot(i);
                if (!stack.isEmpty() && isFoodItem(stack)) {
                    foodIndex = i;
                    break;
                }
            }
            if (foodIndex >= 0) {
                food = inv.extractItem(foodIndex, 1, false);
                if (!food.isEmpty()) {
                    table.refresh();
                    ItemStack mainHand = maid.getMainHandItem();
                    // Only the first displaced item is saved, so later bites do not overwrite it
                    // with a previous food item.
                    if (state.heldOriginalStack == null && !mainHand.isEmpty()) {
                        state.heldOriginalStack = mainHand.copy();
                    }
                    // The food replaces whatever is in the main hand; the saved item is put back
                    // only by restoreMainHand during teardown.
                    maid.setItemInHand(InteractionHand.MAIN_HAND, food);
                    maid.startUsingItem(InteractionHand.MAIN_HAND);
                    state.ateSomething = true;
                    return true;
                }
            }
        }

        BlockPos foodBlockPos = findFoodBlockOnTable(level, state.tablePos);
        if (foodBlockPos == null) return false;

        BlockState foodBlockState = level.getBlockState(foodBlockPos);
        // Vanilla cake is eaten through CakeEdible and other bite blocks through
        // biteTableFoodBlock; any other block makes the bite fail.
        if (foodBlockState.is(Blocks.CAKE)) {
            new CakeEdible().consume(maid, foodBlockPos, foodBlockState);
        } else if (foodBlockState.getBlock() instanceof FoodBiteBlock biteBlock) {
            biteTableFoodBlock(level, foodBlockPos, foodBlockState, biteBlock, maid);
        } else {
            return false;
        }

        state.ateSomething = true;
        // Block bites play the hand animation and record stats here, while item bites rely on
        // startUsingItem instead.
        forcePlayBiteUseMainhand(maid, state, gameTime);
        MaidStatsHandler.noteEdibleBlock(maid, foodBlockState.getBlock().asItem().getDefaultInstance());
        MaidStatsHandler.onMaidEatFoodSimple(maid, gameTime, Type.STEAL_EDIBLE_BLOCK);
        return true;
    }

    private static void biteTableFoodBlock(ServerLevel level, BlockPos pos, BlockState state,
                                           FoodBiteBlock biteBlock, EntityMaid maid) {
        // Adds one bite to the block state, or destroys the block when it is already at the
        // maximum; with a maximum of 3, bites 2 becomes 3 and a later bite at 3 removes the block.
        int maxBites = biteBlock.getMaxBites();
        int bites = state.getValue(biteBlock.getBites());
        if (bites < maxBites) {
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(pos, state.setValue(biteBlock.getBites(), bites + 1), 3);
        } else {
            maid.destroyBlock(pos);
        }
        // Pitch varies randomly between 0.9 and 1.0.
        maid.playSound(SoundEvents.GENERIC_EAT, 1.0F, level.getRandom().nextFloat() * 0.1F + 0.9F);
    }

    /**
     * Plays the hand animation on clients and schedules its reset 25 ticks later.
     */
    private static void forcePlayBiteUseMainhand(EntityMaid maid, EatTogetherState state, long gameTime) {
        maid.animationId = USE_MAINHAND_ANIM_ID;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), USE_MAINHAND_ANIM_ID));
        state.useMainhandClearTick = gameTime + USE_MAINHAND_PLAY_TAIL_TICKS;
    }

    /**
     * Resets the animation only if it is still the bite animation; if something else replaced it,
     * the deadline is dropped without touching the current animation.
     */
    private static void clearExpiredBiteUseMainhand(EntityMaid maid, EatTogetherState state, long gameTime) {
        if (state.useMainhandClearTick < 0L) return;
        if (maid.animationId != USE_MAINHAND_ANIM_ID) {
            state.useMainhandClearTick = -1L;
            return;
        }
        if (gameTime >= state.useMainhandClearTick) {
            state.useMainhandClearTick = -1L;
            clearMaidAnimation(maid);
        }
    }

    /**
     * Only works from low follow. The maid says a reject line and loses one affection point, then
     * runs in a straight line away from the owner on the horizontal plane.
     */
    private static void rejectMaid(EntityMaid maid, EatTogetherState state, ServerLevel level, long gameTime) {
        if (state.phase != PHASE_LOW_FOLLOW) return;

        String msg = REJECT_MESSAGES[RANDOM.nextInt(REJECT_MESSAGES.length)];
        say(maid, msg);
        MaidStatsHandler.addHeart(maid, -1);

        Player owner = getOwner(maid, state);
        if (owner != null && owner.isAlive()) {
            // Example: maid at x 10, owner at x 0, same z, flee range 8: the direction is (1, 0,
            // 0) and the target is x 18 at the maid's own height.
            Vec3 fromOwner = maid.position().subtract(owner.position());
            fromOwner = new Vec3(fromOwner.x, 0.0D, fromOwner.z).normalize();
            double fleeRange = ModConfig.CONFIG.eatTogetherFleeRange.get();
            Vec3 fleeTarget = maid.position().add(fromOwner.multiply(fleeRange, 0.0D, fleeRange));
            state.fleeTarget = new Vec3(fleeTarget.x, maid.getY(), fleeTarget.z);
            state.phaseStartTick = gameTime;

            maid.setBegging(false);
            if (maid.animationId == ROPE_ANIM_ID) {
                clearMaidAnimation(maid);
            }
            if (maid.isUsingItem()) {
                maid.stopUsingItem();
            }

            state.phase = PHASE_FLEE;
            // 愤怒跑远：约 25 秒内暂停跟随主人
            state.followSuppressUntilTick = gameTime + FLEE_TIMEOUT_TICKS;

            // 重置开门状态后重新规划跑远路线
            MaidDoorHelper.clear(maid.getUUID());
            MaidDoorHelper.openBlockingDoorOrGate(maid);
            maid.getNavigation().stop();
            maid.getNavigation().moveTo(state.fleeTarget.x, state.fleeTarget.y, state.fleeTarget.z, 0.6D);
            return;
        }

        // Without a living owner in the level there is nothing to flee from, so the activity ends,
        // though the message and affection loss have already happened.
        endEatTogetherQuiet(maid, state);
    }

    /**
     * The flee ends when the maid is within 1.5 blocks of the target, is horizontally at least the
     * flee range from the owner, or has run for more than 500 ticks.
     */
    private static void manageFlee(EntityMaid maid, EatTogetherState state, long gameTime) {
        if (!maid.isAlive()) {
            STATES.remove(maid.getUUID());
            MaidDoorHelper.clear(maid.getUUID());
            return;
        }
        if (isHijackedByExclusiveEvent(maid)) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        Player owner = getOwner(maid, state);
        if (state.fleeTarget == null) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        double distToTarget = maid.position().distanceTo(state.fleeTarget);
        // farEnough is false when the owner cannot be resolved, which leaves the distance and time
        // checks to end the flee.
        boolean farEnough = owner != null && horizontalDistSq(maid,
                BlockPos.containing(owner.getX(), owner.getY(), owner.getZ())) >=
                ModConfig.CONFIG.eatTogetherFleeRange.get() * ModConfig.CONFIG.eatTogetherFleeRange.get();

        if (distToTarget <= 1.5D || farEnough || gameTime - state.phaseStartTick > FLEE_TIMEOUT_TICKS) {
            endEatTogetherQuiet(maid, state);
            return;
        }

        maid.getNavigation().moveTo(state.fleeTarget.x, state.fleeTarget.y, state.fleeTarget.z, 0.6D);
        MaidDoorHelper.openBlockingDoorOrGate(maid);
        MaidDoorHelper.closePassedDoors(maid);
    }

    /**
     * Used when no chair or seat can be had: speaks a no-chair line, takes one affection point and
     * ends.
     */
    private static void noChairExit(EntityMaid maid, EatTogetherState state) {
        String msg = NO_CHAIR_MESSAGES[RANDOM.nextInt(NO_CHAIR_MESSAGES.length)];
        say(maid, msg);
        MaidStatsHandler.addHeart(maid, -1);
        endEatTogetherQuiet(maid, state);
    }

    private static void tableRemovedExit(EntityMaid maid, EatTogetherState state) {
        String msg = TABLE_REMOVED_MESSAGES[RANDOM.nextInt(TABLE_REMOVED_MESSAGES.length)];
        say(maid, msg);
        MaidStatsHandler.addHeart(maid, -1);
        endEatTogetherQuiet(maid, state);
    }

    /**
     * A successful meal plays a full sound, says thanks and adds one affection point before the
     * teardown.
     */
    private static void finishEatTogether(EntityMaid maid, EatTogetherState state) {
        SoundEvent[] fulls = getFullSounds();
        maid.playSound(fulls[RANDOM.nextInt(fulls.length)], 1.0F, 1.0F);
        String msg = THANKS_MESSAGES[RANDOM.nextInt(THANKS_MESSAGES.length)];
        say(maid, msg);
        MaidStatsHandler.addHeart(maid, 1);
        endEatTogetherQuiet(maid, state);
    }

    /**
     * Shared end of every normal exit. The entry stays in STATES with phase idle; the restoring
     * steps run only for a living maid, and door-helper state is cleared in every case.
     */
    private static void endEatTogetherQuiet(EntityMaid maid, EatTogetherState state) {
        if (maid == null || state == null) return;
        state.phase = PHASE_IDLE;
        state.stage = STAGE_BEG;

        if (maid.isAlive()) {
            if (maid.isBegging()) {
                maid.setBegging(false);
            }
            if (maid.isUsingItem()) {
                maid.stopUsingItem();
            }
            if (maid.animationId != 0) {
                clearMaidAnimation(maid);
            }

            // The vehicle is read before stopRiding so the seat can still be found and discarded
            // after the dismount.
            Entity vehicle = maid.getVehicle();
            if (maid.isPassenger()) {
                maid.stopRiding();
            }
            if (vehicle != null && vehicle.isAlive()) {
                vehicle.discard();
            }

            // The held item is restored after dismounting and before the sitting pose and task are
            // reapplied.
            restoreMainHand(maid, state);

            if (state.wasSittingSaved && state.wasSitting) {
                state.wasSitting = false;
                maid.setInSittingPose(true);
            }
            state.wasSittingSaved = false;

            restoreWorkMode(maid, state);
        }

        // Door-helper data is cleared even for a dead maid.
        MaidDoorHelper.clear(maid.getUUID());
    }

    /**
     * Puts back the item displaced by table food: straight into the hand if it is empty, otherwise
     * into the backpack, with anything that does not fit dropped at the maid.
     */
    private static void restoreMainHand(EntityMaid maid, EatTogetherState state) {
        if (state.heldOriginalStack == null) return;
        ItemStack saved = state.heldOriginalStack;
        state.heldOriginalStack = null;
        if (maid.getMainHandItem().isEmpty()) {
            maid.setItemInHand(InteractionHand.MAIN_HAND, saved);
        } else {
            ItemStack rest = insertIntoMaid(maid, saved);
            if (!rest.isEmpty()) {
                maid.spawnAtLocation(rest);
            }
        }
    }

    /**
     * Offers the stack to each backpack slot in order and returns what is left; with no backpack
     * the whole stack comes back and the caller drops it.
     */
    private static ItemStack insertIntoMaid(EntityMaid maid, ItemStack stack) {
        CombinedInvWrapper backpack = maid.getAvailableBackpackInv();
        if (backpack != null) {
            for (int i = 0; i < backpack.getSlots(); i++) {
                stack = backpack.insertItem(i, stack, false);
                if (stack.isEmpty()) {
                    return stack;
                }
            }
            return stack;
        }
        return stack;
    }

    /**
     * Gate for joining at trigger time; riding is allowed only on a SitEntity, and each listed
     * exclusive state blocks the join.
     */
    private static boolean canJoin(EntityMaid maid) {
        if (!ModConfig.CONFIG.eatTogetherEnabled.get()) return false;
        if (!maid.isTame()) return false;
        if (!maid.isAlive()) return false;
        if (maid.isSleeping()) return false;
        if (maid.isVisuallySwimming()) return false;
        if (maid.isInWater()) return false;
        if (maid.isPassenger()) {
            if (!(maid.getVehicle() instanceof SitEntity)) return false;
        }
        if (FlattenHandler.isFlattenActive(maid)) return false;
        if (PullearHandler.isPullearActive(maid)) return false;
        if (LonelinessHandler.isChokeActive(maid)) return false;
        if (FleeHandler.isFleeActive(maid)) return false;
        if (EscapeAttackHandler.isEscapeAttackActive(maid)) return false;
        if (HangMaidHandler.isHangActive(maid)) return false;
        if (HangTypeHandler.isHangTypeActive(maid)) return false;
        if (LeashHandler.isLeashActive(maid)) return false;
        if (MaidBellHandler.isLostBellActive(maid)) return false;
        if (MaidBellHandler.isPullbackActive(maid)) return false;
        if (MaidsitHandler.isInMaidsit(maid.getUUID())) return false;
        return true;
    }

    /**
     * Checked on every active tick to abort the meal. It overlaps canJoin but differs from it:
     * mercy, dance and bell begging stop a running meal, while flee, leash and similar states only
     * block joining.
     */
    private static boolean isHijackedByExclusiveEvent(EntityMaid maid) {
        return FlattenHandler.isFlattenActive(maid)
                || PullearHandler.isPullearActive(maid)
                || LonelinessHandler.isChokeActive(maid)
                || HangMaidHandler.isHangActive(maid)
                || HangTypeHandler.isHangTypeActive(maid)
                || MercyHandler.isMercyActive(maid)
                || MoreDanceHandler.isDanceActive(maid)
                || MaidBellHandler.isBeggingActive(maid)
                || MaidBellHandler.isPullbackActive(maid);
    }

    /**
     * Scans a cube of half-width ceil(range) horizontally and 3 blocks vertically around the
     * owner, kept to a sphere of that range. A chair qualifies when a table is directly in front
     * of it, no SitEntity is on it, it is not claimed and a free approach cell exists; the chair
     * nearest the maid wins, and ties keep the first one found.
     */
    private static SeatTarget findSeat(EntityMaid maid, ServerLevel level, BlockPos centerPos, double range,
                                       Set<BlockPos> claimedChairs) {
        // Range 10 gives 21 × 21 × 7 = 3087 positions, each read as a block state.
        int radius = (int) Math.ceil(range);
        SeatTarget best = null;
        double bestDistSq = Double.MAX_VALUE;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -3; dy <= 3; dy++) {
                    BlockPos pos = centerPos.offset(dx, dy, dz);
                    if (pos.distToCenterSqr(centerPos.getX() + 0.5D, centerPos.getY() + 0.5D,
                            centerPos.getZ() + 0.5D) > range * range) continue;
                    if (claimedChairs.contains(pos)) continue;

                    BlockState state = level.getBlockState(pos);
                    if (!(state.getBlock() instanceof ChairBlock)) continue;

                    Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
                    BlockPos tablePos = pos.relative(facing);
                    BlockState tableState = level.getBlockState(tablePos);
                    if (!(tableState.getBlock() instanceof TableBlock)) continue;
                    if (seatHasOccupant(level, pos)) continue;

                    BlockPos approach = findApproachPos(level, pos, facing);
                    if (approach == null) continue;

                    double distSq = maid.distanceToSqr(pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D);
                    if (distSq < bestDistSq) {
                        bestDistSq = distSq;
                        best = new SeatTarget(pos, tablePos, approach);
                    }
                }
            }
        }

        return best;
    }

    /**
     * Any SitEntity inside the chair's block counts as occupied.
     */
    private static boolean seatHasOccupant(ServerLevel level, BlockPos chairPos) {
        return !level.getEntitiesOfClass(SitEntity.class, new AABB(chairPos)).isEmpty();
    }

    /**
     * Picks a new chair near the owner with an empty claim set and restarts the walk timer; with
     * no owner it ends quietly, and with no chair it takes the no-chair exit.
     */
    private static void retargetToFreeSeat(EntityMaid maid, EatTogetherState state, ServerLevel level, long gameTime) {
        Player owner = getOwner(maid, state);
        if (owner == null || !owner.isAlive()) {
            endEatTogetherQuiet(maid, state);
            return;
        }
        double range = ModConfig.CONFIG.eatTogetherRange.get();
        SeatTarget target = findSeat(maid, level, owner.blockPosition(), range, new HashSet<>());
        if (target == null) {
            noChairExit(maid, state);
            return;
        }
        state.chairPos = target.chairPos;
        state.tablePos = target.tablePos;
        state.approachPos = target.approachPos;
        state.phaseStartTick = gameTime;
        maid.getNavigation().stop();
        if (state.approachPos != null) {
            Vec3 walkTarget = Vec3.atCenterOf(state.approachPos);
            maid.getNavigation().moveTo(walkTarget.x, walkTarget.y, walkTarget.z, 0.6D);
        }
        MaidDoorHelper.openBlockingDoorOrGate(maid);
        MaidDoorHelper.closePassedDoors(maid);
    }

    /**
     * Looks for a walkable cell next to the chair, trying behind it first, then each side, then
     * the cell in front; a cell counts if it is air or not solid.
     */
    private static BlockPos findApproachPos(ServerLevel level, BlockPos chairPos, Direction facing) {
        Direction[] candidates = {
                facing.getOpposite(),
                facing.getClockWise(),
                facing.getCounterClockWise(),
                facing
        };
        for (Direction dir : candidates) {
            BlockPos pos = chairPos.relative(dir);
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || !state.isSolid()) {
                return pos;
            }
        }
        return null;
    }

    /**
     * True when the table inventory holds a food item or a cake or bite block sits in the area
     * above and around the table.
     */
    private static boolean hasFoodOnTable(ServerLevel level, BlockPos tablePos) {
        if (tablePos == null) return false;
        if (level.getBlockEntity(tablePos) instanceof TableBlockEntity table) {
            ItemStackHandler inv = table.getItems();
            for (int i = 0; i < inv.getSlots(); i++) {
                ItemStack stack = inv.getStackInSlot(i);
                if (!stack.isEmpty() && isFoodItem(stack)) return true;
            }
        }
        return findFoodBlockOnTable(level, tablePos) != null;
    }

    /**
     * Scans a 3 × 3 column from the table's level up to 4 blocks above, 45 positions in all, and
     * returns the first match in iteration order.
     */
    private static BlockPos findFoodBlockOnTable(ServerLevel level, BlockPos tablePos) {
        for (BlockPos pos : BlockPos.betweenClosed(
                tablePos.getX() - 1, tablePos.getY(), tablePos.getZ() - 1,
                tablePos.getX() + 1, tablePos.getY() + 4, tablePos.getZ() + 1
        )) {
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.CAKE) || state.getBlock() instanceof FoodBiteBlock) {
                // betweenClosed reuses one mutable position, so the match is copied before it is
                // returned.
                return pos.immutable();
            }
        }
        return null;
    }

    /**
     * An item counts as food only with the FOOD data component and non-null food properties.
     */
    private static boolean isFoodItem(ItemStack stack) {
        return stack != null && !stack.isEmpty()
                && stack.has(DataComponents.FOOD)
                && stack.getFoodProperties(null) != null;
    }

    /**
     * Compares the item the owner is actively using, not what they are holding.
     */
    private static boolean isOwnerEating(EntityMaid maid, EatTogetherState state) {
        Player owner = getOwner(maid, state);
        if (owner == null || !owner.isAlive()) return false;
        if (!owner.isUsingItem()) return false;
        ItemStack useItem = owner.getUseItem();
        return !useItem.isEmpty()
                && useItem.has(DataComponents.FOOD)
                && useItem.getFoodProperties(owner) != null;
    }

    /**
     * Resolves the owner by UUID only in the maid's own level, so an owner who is offline or in
     * another dimension gives null.
     */
    private static Player getOwner(EntityMaid maid, EatTogetherState state) {
        if (state.ownerUuid == null) return null;
        Entity entity = ((ServerLevel) maid.level()).getEntity(state.ownerUuid);
        return entity instanceof Player player ? player : null;
    }

    /**
     * Saves a non-idle task only once per activity; if a task is already saved it is kept, and a
     * maid already idle saves nothing.
     */
    private static void saveWorkModeAndSwitchToIdle(EntityMaid maid, EatTogetherState state) {
        if (state.savedWorkTask != null) return;
        IMaidTask currentTask = maid.getTask();
        if (currentTask != null && !(currentTask instanceof TaskIdle)) {
            state.savedWorkTask = currentTask;
            maid.setTask(TaskManager.getIdleTask());
        }
    }

    private static void restoreWorkMode(EntityMaid maid, EatTogetherState state) {
        if (state.savedWorkTask != null) {
            maid.setTask(state.savedWorkTask);
            state.savedWorkTask = null;
        }
    }

    /**
     * Resets to animation 0 and tells nearby clients.
     */
    private static void clearMaidAnimation(EntityMaid maid) {
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    /**
     * Shows the line as a black chat bubble over the maid and also sends it as chat to players
     * within CHAT_RANGE.
     */
    private static void say(EntityMaid maid, String message) {
        Component styled = Component.literal(message).withColor(BLACK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(styled));
        MaidChatMessage.broadcast(maid, Component.literal(message), CHAT_RANGE_SQ);
    }

    /**
     * Squared distance on x and z from the maid to the centre of the block.
     */
    private static double horizontalDistSq(Entity maid, BlockPos pos) {
        double dx = maid.getX() - (pos.getX() + 0.5D);
        double dz = maid.getZ() - (pos.getZ() + 0.5D);
        return dx * dx + dz * dz;
    }

    /**
     * Mutable per-maid record for one activity; tick fields hold -1 when unset, and saved pose,
     * task and item are cleared again during teardown.
     */
    private static class EatTogetherState {
        int phase = PHASE_IDLE;
        int stage = STAGE_BEG;
        long phaseStartTick = -1L;
        long lastSpeakTick = -1L;
        long nextWaitSoundTick = -1L;
        long nextBiteTick = -1L;
        UUID ownerUuid;
        BlockPos chairPos;
        BlockPos tablePos;
        BlockPos approachPos;
        /**
         * Flee destination set by rejectMaid; it keeps the maid's height at the moment of
         * rejection.
         */
        Vec3 fleeTarget;
        IMaidTask savedWorkTask;
        boolean wasSittingSaved;
        boolean wasSitting;
        /**
         * Main-hand item displaced by the first table food item; null when nothing was displaced.
         */
        ItemStack heldOriginalStack;
        boolean ateSomething;
        long useMainhandClearTick = -1L;
        long followSuppressUntilTick = -1L;
    }

    /**
     * Immutable result of findSeat: the chair, the table in front of it and the cell the maid
     * walks to.
     */
    private static class SeatTarget {
        final BlockPos chairPos;
        final BlockPos tablePos;
        final BlockPos approachPos;

        SeatTarget(BlockPos chairPos, BlockPos tablePos, BlockPos approachPos) {
            this.chairPos = chairPos;
            this.tablePos = tablePos;
            this.approachPos = approachPos;
        }
    }
}
