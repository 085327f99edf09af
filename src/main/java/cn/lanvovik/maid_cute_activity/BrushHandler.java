/*
 * Runs server-side grooming sessions for tamed maids with a comb item, driven by NeoForge events
 * and by control and part-hit calls. A main-hand comb right-click on an owned maid toggles a
 * binding, which is stored both in the player's persistent data and in the comb's custom data. A
 * comb right-click on a block then plans a destination and starts the walk phase; startGroomingNow
 * enters grooming mode at once instead. Per-maid BrushState entries in STATES hold the phase, walk
 * progress, the saved task and home mode, and the brush counters, and onMaidTick advances them
 * from walking to mode. In mode the maid is AI-frozen, moved and turned by onControl, and reacts
 * to onBrushPart with animations, lines and cooldown-gated rewards. exitMode or abortWalk restores
 * her saved task and home mode.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskIdle;
import com.github.tartaricacid.touhoulittlemaid.entity.task.TaskManager;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Has only static members and a private constructor. Its session data lives in the STATES and
 * REWARD_COOLDOWN maps, which exist only in memory and are not saved, so the maid marker key is
 * what survives a restart.
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class BrushHandler {

    // Brush anims (the one-shot ones last 45 ticks).
    public static final int BRUSH0_ANIM_ID = 201; // idle while in grooming mode
    public static final int BRUSH1_ANIM_ID = 202; // hair
    public static final int BRUSH2_ANIM_ID = 203; // tail
    public static final int BRUSH3_ANIM_ID = 204; // right ear
    public static final int BRUSH4_ANIM_ID = 205; // left ear
    // Happy anims (55 ticks).
    public static final int BRUSHHAIRHAPPY_ANIM_ID = 206;
    public static final int BRUSHTAILHAPPY_ANIM_ID = 207;
    public static final int BRUSHEARHAPPY_ANIM_ID = 208;

    /**
     * Part codes received by onBrushPart. PART_HAIR has no case of its own there, so it and any
     * value outside 0..3 fall into the hair branch.
     */
    public static final int PART_TAIL = 0;
    public static final int PART_HAIR = 1;
    public static final int PART_LEFT_EAR = 2;
    public static final int PART_RIGHT_EAR = 3;

    /**
     * Added to the current game time to set activeBrushEndTick, after which onMaidTick switches
     * the maid back to BRUSH0_ANIM_ID. Happy hits use the longer duration.
     */
    private static final int ONCE_TICKS = 45;
    private static final int HAPPY_TICKS = 55;
    /**
     * Minimum game-tick gap between action-bar hints, compared against BrushState.lastHintTick in
     * onMaidTick.
     */
    private static final long HINT_INTERVAL_TICKS = 40L;
    /**
     * Shown on the owner's action bar on mode entry and then periodically. It is sent as a
     * literal, not as a translation key.
     */
    private static final String BRUSH_HINT_TEXT = "\u6309\u2191\u2193\u2190\u2192\u6765\u8c03\u6574\u5973\u4ec6\u4f4d\u7f6e\uff0c\u6309R\uff0cY\u6765\u65cb\u8f6c\u5973\u4ec6";

    /**
     * Lifecycle of a BrushState. NONE is only the field default, WALK lasts while pathing to the
     * chosen spot, and MODE while the maid is frozen for grooming. STATES never holds a NONE
     * entry, because both creators set WALK or MODE before inserting.
     */
    private static final int PHASE_NONE = 0;
    private static final int PHASE_WALK = 1;
    private static final int PHASE_MODE = 2;

    /**
     * Player persistent-data key holding the UUID of the bound maid. getBoundMaid reads it and
     * onEntityInteract toggles it.
     */
    private static final String BOUND_MAID_KEY = "maid_cute_activity:brush_bound_maid";
    /**
     * Item custom-data key written on the comb stack itself by markCombBound and read by
     * hasCombBinding and isCombBoundTo.
     */
    public static final String COMB_BOUND_MAID_KEY = "maid_cute_activity:bound_maid";
    /**
     * Maid persistent-data flag set by enterMode and removed by exitMode. If onMaidTick finds it
     * with no STATES entry, it unfreezes the maid and clears any brush animation.
     */
    private static final String BRUSH_MARKER_KEY = "maid_cute_activity:brushing";
    /**
     * The walk phase gives up after more than 1200 game ticks, measured from walkStartTick; at 20
     * ticks per second that is one minute.
     */
    private static final long WALK_TIMEOUT_TICKS = 1200L;
    /**
     * Squared horizontal arrival radius for the plain walk, 2.25, so the maid counts as arrived
     * within 1.5 blocks of the target centre; a 0.6-block height check applies as well.
     */
    private static final double ARRIVE_DIST_SQ = 1.5 * 1.5;
    /**
     * Stuck detection samples position every 20 ticks. STUCK_SAMPLES consecutive samples that
     * moved less than 0.1 blocks (squared distance below 0.01) abort the walk, so about 80 ticks
     * standing still ends it.
     */
    private static final long PROGRESS_SAMPLE_TICKS = 20L;
    private static final int STUCK_SAMPLES = 4;
    /**
     * Speed modifier passed to navigation moveTo when re-pathing during the walk.
     */
    private static final double WALK_SPEED = 0.6;
    /**
     * RGB colour for the chat-bubble text only; the broadcast chat copy is uncoloured.
     */
    private static final int PINK_COLOR = 0xFF69B4;

    /**
     * Squared radius handed to MaidChatMessage.broadcast, so players within 20 blocks receive the
     * line.
     */
    private static final double CHAT_RANGE_SQ = 20.0 * 20.0;
    /**
     * Shared generator for picking random lines and sounds.
     */
    private static final Random RANDOM = new Random();

    /**
     * startWalk speaks one random entry when the maid sets off; startGroomingNow does not use
     * these lines.
     */
    private static final String[] BIND_LINES = {
            "\u6b38\uff0c\u4e3b\u4eba\u8981\u7ed9\u6211\u68b3\u6bdb\u5417\uff1f\u597d\u5f00\u5fc3",
            "\u592a\u597d\u5566\uff0c\u4e3b\u4eba\u8981\u7ed9\u4eba\u5bb6\u68b3\u6bdb\u5566\uff01",
            "\u4e3b\u4eba\u8981\u7ed9\u4eba\u5bb6\u68b3\u6bdb\u4e86\uff0c\u597d\u8036\uff01"
    };

    /**
     * Lines for a normal tail brush. The matching *_HAPPY_LINES array is used instead on the hit
     * that reaches the configured happy count.
     */
    private static final String[] TAIL_LINES = {
            "\u5c3e\u5df4\u5f88\u8212\u670d\u54e6",
            "\u4e3b\u4eba~\u8fd9\u8fb9\u8fd9\u8fb9~\u5c3e\u5df4\u6839\u4e5f\u8981\u68b3~",
            "\u563f\u563f...\u88ab\u4e3b\u4eba\u68b3\u5c3e\u5df4\uff0c\u597d\u5e78\u798f...",
            "\u518d\u68b3\u4e00\u4e0b\u561b~",
            "\u518d\u68b3\u4e00\u4e0b...\u5c31\u4e00\u4e0b\u4e0b..."
    };

    private static final String[] HAIR_LINES = {
            "\u4e3b\u4eba\u7684\u624b\u6cd5...\u597d\u6e29\u67d4...",
            "\u88ab\u4e3b\u4eba\u68b3\u7740\u5934\u53d1\uff0c\u5fc3\u90fd\u8981\u5316\u4e86\u5462~",
            "\u5982\u679c\u68b3\u987a\u4e86...\u80fd\u4e0d\u80fd...\u6478\u6478\u5934\uff1f",
            "\u563f\u563f...\u88ab\u4e3b\u4eba\u68b3\u7740\u5934\u53d1...\u597d\u5f00\u5fc3",
            "\u4e3b\u4eba~\u8fd9\u8fb9\u4e5f\u8981~\u540e\u9762\u4e5f\u8981~"
    };

    private static final String[] EAR_LINES = {
            "\u8033\u6735\u597d\u8212\u670d~",
            "\u4e3b\u4eba~\u53f3\u8fb9\u7684\u8033\u6735\u4e5f\u8981~",
            "\u518d..\u518d\u68b3\u4e00\u4e0b..\u5c31\u4e00\u4e0b\u4e0b...",
            "\u597d\u8212\u670d...\u8033\u6735\u8981\u878d\u5316\u4e86...",
            "\u8c22\u8c22\u4e3b\u4eba\uff0c\u8033\u6735\u5f88\u8212\u670d\u54e6~",
            "\u8033\u6735\u8bf4...\u8fd8\u60f3\u88ab\u4e3b\u4eba\u6478..."
    };

    private static final String[] TAIL_HAPPY_LINES = {
            "\u6700\u559c\u6b22\u4e3b\u4eba\u5566~",
            "\u88ab\u4e3b\u4eba\u68b3\u7740\u5c3e\u5df4\uff0c\u597d\u5e78\u798f~",
            "\u53ef\u4ee5\u518d\u68b3\u4e00\u4e0b\u5417.."
    };

    private static final String[] HAIR_HAPPY_LINES = {
            "\u6700\u559c\u6b22\u4e3b\u4eba\u5566~",
            "\u88ab\u4e3b\u4eba\u68b3\u7740\u6bdb\u53d1\uff0c\u597d\u5e78\u798f~",
            "\u53ef\u4ee5\u518d\u68b3\u4e00\u4e0b\u5417..."
    };

    private static final String[] EAR_HAPPY_LINES = {
            "\u6700\u559c\u6b22\u4e3b\u4eba\u5566~",
            "\u8033\u6735\u597d\u8212\u670d\uff0c\u8981\u878d\u5316\u4e86...",
            "\u597d\u5e78\u798f...\u8033\u6735...\u53ef\u4ee5\u518d\u68b3\u4e00\u4e0b\u5417..."
    };

    /**
     * Per-maid session state keyed by maid UUID. A present key means the maid is walking or in
     * grooming mode, which is what isBrushActive reports. onMaidTick sweeps out entries every 200
     * ticks for maids that no longer resolve in any level.
     */
    private static final Map<UUID, BrushState> STATES = new HashMap<>();
    /**
     * Added to the current game time when a part's reward is granted. REWARD_COOLDOWN below stores
     * the results per maid; each array is created lazily with zeros, so the first brush of each
     * part always rewards.
     */
    private static final long BRUSH_REWARD_COOLDOWN_TICKS = 3600L; // 3 minutes per part
    // [hair, tail, leftEar, rightEar] -> next allowed reward tick
    private static final Map<UUID, long[]> REWARD_COOLDOWN = new HashMap<>();

    private BrushHandler() {
    }

    /**
     * Returns false for a client-side maid without consulting STATES, which only server-side code
     * fills.
     */
    public static boolean isBrushActive(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) {
            return false;
        }
        return STATES.containsKey(maid.getUUID());
    }

    /**
     * True only after the walk has finished or startGroomingNow was used, i.e. when the phase is
     * MODE.
     */
    public static boolean isInGroomingMode(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) {
            return false;
        }
        BrushState state = STATES.get(maid.getUUID());
        return state != null && state.phase == PHASE_MODE;
    }

    /**
     * Convenience overload; a null player or maid gives false.
     */
    public static boolean isBoundTo(Player player, EntityMaid maid) {
        return player != null && maid != null && isBoundTo(player, maid.getUUID());
    }

    /**
     * Compares maidId with the UUID stored in the player's persistent data, and returns false if
     * nothing is bound.
     */
    public static boolean isBoundTo(Player player, UUID maidId) {
        if (player == null || maidId == null) {
            return false;
        }
        UUID bound = getBoundMaid(player);
        return bound != null && bound.equals(maidId);
    }

    /**
     * Checks only that the key exists, whatever maid it names; an empty stack counts as unbound.
     * copyTag works on a copy, so this check does not change the stack.
     */
    public static boolean hasCombBinding(ItemStack stack) {
        if (stack.isEmpty()) {
            return false;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.contains(COMB_BOUND_MAID_KEY);
    }

    /**
     * Requires the stored value to be a UUID equal to maidId.
     */
    public static boolean isCombBoundTo(ItemStack stack, UUID maidId) {
        if (stack.isEmpty() || maidId == null) {
            return false;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.hasUUID(COMB_BOUND_MAID_KEY) && maidId.equals(tag.getUUID(COMB_BOUND_MAID_KEY));
    }

    /**
     * The tag is edited on a copy and written back with set, because changes to the copy alone
     * would not reach the stack. Other keys in the custom data are kept.
     */
    public static void markCombBound(ItemStack stack, UUID maidId) {
        if (stack.isEmpty()) {
            return;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        tag.putUUID(COMB_BOUND_MAID_KEY, maidId);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Returns early when the stack has no custom data or no binding key, so the component is
     * rewritten only when a key is actually removed.
     */
    public static void clearCombBound(ItemStack stack) {
        if (stack.isEmpty()) {
            return;
        }
        if (!stack.has(DataComponents.CUSTOM_DATA)) {
            return;
        }
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        if (!tag.contains(COMB_BOUND_MAID_KEY)) {
            return;
        }
        tag.remove(COMB_BOUND_MAID_KEY);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Enters grooming mode directly, skipping the walk phase, for a maid not already in a session.
     * The owner may be null; then ownerUuid is null and enterMode sends no packet or hint.
     */
    public static void startGroomingNow(EntityMaid maid, ServerPlayer owner) {
        if (!ModConfig.CONFIG.hairBrushEnabled.get()) {
            return;
        }
        if (maid == null || maid.level().isClientSide()) {
            return;
        }
        // A maid already walking or in mode is left untouched, so a second call cannot overwrite
        // the saved task or home mode.
        if (STATES.containsKey(maid.getUUID())) {
            return;
        }
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }
        if (maid.isSleeping()) {
            maid.stopSleeping();
        }
        // Stops any current path so the maid does not keep moving once frozen.
        maid.getNavigation().stop();

        BrushState state = new BrushState();
        state.ownerUuid = owner != null ? owner.getUUID() : null;
        state.phase = PHASE_MODE;
        state.activeBrushEndTick = 0;
        state.lastHintTick = maid.level().getGameTime();
        // Home mode is remembered and switched off for the session; restoreTask writes it back on
        // exit.
        state.savedHomeMode = maid.isHomeModeEnable();
        state.hadHomeMode = true;
        maid.setHomeModeEnable(false);
        // Only a non-idle task is saved and replaced by the idle task. An idle maid keeps her task
        // and savedTask stays null, so restoreTask leaves the task alone.
        IMaidTask current = maid.getTask();
        if (current != null && !(current instanceof TaskIdle)) {
            state.savedTask = current;
            maid.setTask(TaskManager.getIdleTask());
        }
        STATES.put(maid.getUUID(), state);
        enterMode(maid, state, owner);
    }

    /**
     * Returns null unless a UUID is stored under BOUND_MAID_KEY.
     */
    private static UUID getBoundMaid(Player player) {
        CompoundTag data = player.getPersistentData();
        return data.hasUUID(BOUND_MAID_KEY) ? data.getUUID(BOUND_MAID_KEY) : null;
    }

    private static void setBoundMaid(Player player, UUID maidId) {
        player.getPersistentData().putUUID(BOUND_MAID_KEY, maidId);
    }

    private static void clearBoundMaid(Player player) {
        player.getPersistentData().remove(BOUND_MAID_KEY);
    }

    /**
     * Bind toggle on right-click of a maid, run on both sides. The client only cancels while its
     * synced grooming flag is set; every bind change happens on the server.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Fires once per hand — only handle the main hand to avoid bind/unbind cancelling itself.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (!(event.getTarget() instanceof EntityMaid maid)) {
            return;
        }
        // A pending brush request is handled by BrushRequestHandler — don't intercept.
        if (BrushRequestHandler.isBrushRequestActive(maid)) {
            return;
        }
        Player player = event.getEntity();
        // With any other held item the interaction is left to other handlers.
        if (!player.getMainHandItem().is(ModItems.COMB.get())) {
            return;
        }
        if (!ModConfig.CONFIG.hairBrushEnabled.get()) {
            return;
        }
        // Untamed maids and maids owned by someone else are ignored, so only the owner can bind.
        if (!maid.isTame() || !maid.isOwnedBy(player)) {
            return;
        }

        // While the maid is in grooming mode, the comb is reserved for exiting — deny bind/unbind
        // so a right-click can never un-bind by accident. On the client the synced client state
        // is consulted instead, since the server-side state map is not available there.
        boolean clientSide = maid.level().isClientSide();
        // brush stays null on the client, where inMode can only come from BrushClientState, keyed
        // by the numeric entity id.
        BrushState brush = clientSide ? null : STATES.get(maid.getUUID());
        boolean inMode = brush != null && brush.phase == PHASE_MODE;
        if (!inMode && clientSide && BrushClientState.isActive(maid.getId())) {
            inMode = true;
        }
        // Cancelling with SUCCESS consumes the click on this side, so no further entity
        // interaction handling runs for it.
        if (inMode) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            // Server only: crouch + right-click with the comb in grooming mode exits the mode.
            if (!clientSide && brush != null && player.isCrouching()
                    && player.getUUID().equals(brush.ownerUuid)) {
                // Only the session owner can exit this way. A plain right-click in mode is
                // consumed and does nothing else.
                exitMode(maid, brush, player, true);
            }
            return;
        }

        if (clientSide) {
            return; // bind state is server-side
        }
        // Walking to the brush spot — keep the bind target locked until we arrive or cancel.
        if (brush != null && brush.phase == PHASE_WALK) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            return;
        }

        // Toggle bind on this maid.
        UUID bound = getBoundMaid(player);
        // Clicking the already bound maid unbinds her. Clicking any other owned maid moves the
        // binding to her, replacing the previous UUID in both the player data and the main-hand
        // comb.
        if (bound != null && bound.equals(maid.getUUID())) {
            clearBoundMaid(player);
            clearCombBound(player.getMainHandItem());
            sendActionBar(player, "\u5df2\u89e3\u9664\u7ed1\u5b9a");
        } else {
            setBoundMaid(player, maid.getUUID());
            markCombBound(player.getMainHandItem(), maid.getUUID());
            sendActionBar(player, "\u5df2\u7ed1\u5b9a\u5973\u4ec6");
        }
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
    }

    /**
     * Comb right-click on a block sends the bound maid to groom there, server side only. Once a
     * bound, owned maid resolves, every branch cancels the click, so the comb's normal block use
     * does not happen.
     */
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Fires on both MAIN_HAND and OFF_HAND; act on the main hand only.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!player.getMainHandItem().is(ModItems.COMB.get())) {
            return;
        }
        if (!ModConfig.CONFIG.hairBrushEnabled.get()) {
            return;
        }
        UUID bound = getBoundMaid(player);
        if (bound == null) {
            return;
        }
        // The bound maid must be loaded in the player's current level; otherwise the click is not
        // consumed and nothing happens.
        EntityMaid maid = resolveMaid(player.serverLevel(), bound);
        if (maid == null || !maid.isTame() || !maid.isOwnedBy(player)) {
            return;
        }
        // Brush-request prompt owns this maid right now — ignore the block right-click.
        if (BrushRequestHandler.isBrushRequestActive(maid)) {
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            return;
        }
        BrushState existing = STATES.get(maid.getUUID());
        if (existing != null) {
            // Already walking or in mode — the comb is reserved for grooming/indicating; ignore.
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            return;
        }

        BlockPos pos = event.getPos();
        // A null plan means there is nowhere suitable to stand. The owner gets an action-bar
        // message and the click is still consumed.
        WalkPlan plan = planDestination(maid, pos);
        if (plan == null) {
            sendActionBar(player, "\u8fd9\u4e2a\u5730\u65b9\u4e0d\u80fd\u8fdb\u884c\u68b3\u6bdb");
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
            return;
        }
        startWalk(maid, player, plan);
        event.setCanceled(true);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
    }

    /**
     * Decides where the maid should walk to groom {@code pos}:
     * a normal block whose cell the maid can path to -> stand directly on it;
     * a low layer (snow layer, carpet, slab) -> approach from an adjacent spot and snap on top.
     */
    private static WalkPlan planDestination(EntityMaid maid, BlockPos pos) {
        ServerLevel level = (ServerLevel) maid.level();
        BlockState support = level.getBlockState(pos);
        VoxelShape collision = support.getCollisionShape(level, pos);
        // A block with no collision, such as air or a flower, cannot be stood on.
        if (collision.isEmpty()) {
            return null;
        }
        // The block's top surface must be clear for a tall maid.
        BlockPos stand = pos.above();
        // Both cells above the clicked block must have empty collision shapes; one solid cell
        // rejects the spot.
        if (!level.getBlockState(stand).getCollisionShape(level, stand).isEmpty()) {
            return null;
        }
        if (!level.getBlockState(stand.above()).getCollisionShape(level, stand.above()).isEmpty()) {
            return null;
        }
        // Height of the collision top. For a bottom slab at y=64 this is 64 + 0.5 = 64.5; only the
        // snap branch uses it.
        double standY = pos.getY() + Math.max(0.0, collision.max(Direction.Axis.Y));

        // Normal block the maid can path to -> stand on it directly.
        Path path = maid.getNavigation().createPath(stand, 0);
        // The path must actually end on stand, so a partial path that stops nearby fails and falls
        // through to the low-layer branch. The direct plan uses y+1.0, a full-height top.
        if (path != null && path.canReach() && stand.equals(path.getTarget())) {
            return new WalkPlan(pos.immutable(), stand.immutable(), false, pos.getY() + 1.0);
        }

        // Low layer -> approach from an adjacent reachable spot, snap on arrival.
        if (isLowStandableSupport(support, collision)) {
            BlockPos approach = findApproachTarget(level, maid, pos);
            if (approach != null) {
                return new WalkPlan(pos.immutable(), approach.immutable(), true, standY);
            }
        }
        return null;
    }

    /**
     * Support whose collision top lies strictly between 0 and 1 — snow layer, carpet, slab — and
     * which the land pathfinder does not treat as walkable. The maid is snapped onto its top once
     * she arrives.
     */
    private static boolean isLowStandableSupport(BlockState support, VoxelShape collision) {
        // max on the Y axis gives the collision top in block-local units, e.g. 0.5 for a bottom
        // slab, so full cubes at 1.0 are excluded.
        double top = collision.max(Direction.Axis.Y);
        return top > 0.0 && top < 1.0 && !support.isPathfindable(PathComputationType.LAND);
    }

    /** A free cell horizontally adjacent to {@code supportPos} (at its level or one above), with solid ground directly below, that the maid can path to. Returns null if none. */
    private static BlockPos findApproachTarget(ServerLevel level, EntityMaid maid, BlockPos supportPos) {
        // Directions are tried in Direction.Plane.HORIZONTAL order, and for each the same-level
        // cell before the one above it. The first cell that is empty, stands on something solid
        // and has a full path is returned, not necessarily the closest.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = supportPos.relative(d);
            for (BlockPos cand : new BlockPos[]{n, n.above()}) {
                if (level.getBlockState(cand).getCollisionShape(level, cand).isEmpty()) {
                    BlockPos below = cand.below();
                    if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) {
                        Path p = maid.getNavigation().createPath(cand, 0);
                        if (p != null && p.canReach() && cand.equals(p.getTarget())) {
                            return cand;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Sets up the walk phase from a plan. It interrupts other maid activities via SlapHandler,
     * wakes the maid and makes her stand, saves home mode and any non-idle task, and records the
     * start position. onMaidTick issues the movement, re-pathing whenever navigation has no active
     * path.
     */
    private static void startWalk(EntityMaid maid, ServerPlayer player, WalkPlan plan) {
        SlapHandler.interruptOtherEvents(maid);
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }
        if (maid.isSleeping()) {
            maid.stopSleeping();
        }
        maid.getNavigation().stop();

        BrushState state = new BrushState();
        state.ownerUuid = player.getUUID();
        state.phase = PHASE_WALK;
        state.target = plan.walkTarget();
        state.supportPos = plan.supportPos();
        state.snapToTop = plan.snap();
        state.standY = plan.standY();
        state.walkStartTick = maid.level().getGameTime();
        // Stuck sampling starts from the current position and tick, so the first sample comes 20
        // ticks after the walk begins.
        state.lastProgressSampleTick = state.walkStartTick;
        state.lastProgressX = maid.getX();
        state.lastProgressY = maid.getY();
        state.lastProgressZ = maid.getZ();
        state.savedHomeMode = maid.isHomeModeEnable();
        state.hadHomeMode = true;
        maid.setHomeModeEnable(false);
        IMaidTask current = maid.getTask();
        if (current != null && !(current instanceof TaskIdle)) {
            state.savedTask = current;
            maid.setTask(TaskManager.getIdleTask());
        }
        STATES.put(maid.getUUID(), state);

        sayWithChat(maid, BIND_LINES[RANDOM.nextInt(BIND_LINES.length)]);
    }

    /**
     * Per-tick driver for every maid on the server. It runs the periodic cleanup and marker
     * recovery, then walk or mode handling for maids with a STATES entry.
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }
        ServerLevel level = (ServerLevel) maid.level();
        // Periodic global sweep — drop state for any maid UUID no longer resolvable in any level.
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();
        // Runs from whichever maid ticks when the game time is a multiple of 200, i.e. every 10
        // seconds at 20 ticks per second.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), REWARD_COOLDOWN);
            MaidDoorHelper.cleanupStale(level);
        }

        // Recover from a mid-mode disconnect / restart where the marker survived but state was lost.
        if (!STATES.containsKey(maidId) && maid.getPersistentData().getBoolean(BRUSH_MARKER_KEY)) {
            // Only the marker, AI and animation are reset here; task and home mode are not
            // restored, because no BrushState holds them.
            maid.getPersistentData().remove(BRUSH_MARKER_KEY);
            maid.setNoAi(false);
            clearBrushAnimation(maid);
            return;
        }

        BrushState state = STATES.get(maidId);
        if (state == null) {
            return;
        }
        if (!maid.isAlive()) {
            // A dead maid's entry is dropped without restoring task or home mode.
            STATES.remove(maidId);
            return;
        }

        // Feature gated off mid-flow.
        if (!ModConfig.CONFIG.hairBrushEnabled.get()) {
            // Ends either phase through exitMode, so a walk cut off by the config also gets its
            // task restored.
            exitMode(maid, state, level.getPlayerByUUID(state.ownerUuid), false);
            return;
        }
        // owner is null if the player is offline or not in this level.
        ServerPlayer owner = level.getPlayerByUUID(state.ownerUuid) instanceof ServerPlayer sp ? sp : null;

        if (state.phase == PHASE_WALK) {
            // The walk is abandoned if the owner disconnects, dies or changes level; the last
            // check compares level instances.
            if (owner == null || !owner.isAlive() || owner.level() != maid.level()) {
                abortWalk(maid, state);
                return;
            }
            // Aims at the centre of the target cell at its floor height, hence the +0.5 on x and
            // z.
            double tx = state.target.getX() + 0.5;
            double ty = state.target.getY();
            double tz = state.target.getZ() + 0.5;
            // Snap mode: arrive when horizontally near the support cell, even if Y hasn't matched.
            boolean arrived;
            if (state.snapToTop) {
                double sx = state.supportPos.getX() + 0.5;
                double sz = state.supportPos.getZ() + 0.5;
                // onGround is required so the snap does not happen mid-jump or mid-fall.
                arrived = maid.distanceToSqr(sx, maid.getY(), sz) <= 4.25
                        && maid.onGround();
            } else {
                // Plain arrival needs the maid within 1.5 blocks of the target centre horizontally
                // and within 0.6 blocks of its floor. A maid at y 65.0 with the target floor at 64
                // fails, since 1.0 > 0.6.
                arrived = maid.distanceToSqr(tx, maid.getY(), tz) <= ARRIVE_DIST_SQ
                        && Math.abs(maid.getY() - ty) <= 0.6;
            }
            if (arrived) {
                if (state.snapToTop) {
                    maid.getNavigation().stop();
                    // Places the maid at the support's centre at standY, e.g. 64.5 on a bottom
                    // slab at y=64, because the land pathfinder would not walk onto it.
                    maid.teleportTo(state.supportPos.getX() + 0.5, state.standY,
                            state.supportPos.getZ() + 0.5);
                }
                enterMode(maid, state, owner);
                return;
            }
            // Checked after arrival, so a maid that arrives on the timeout tick still enters mode.
            if (gameTime - state.walkStartTick > WALK_TIMEOUT_TICKS) {
                abortWalk(maid, state);
                return;
            }
            // Stuck detection.
            if (gameTime - state.lastProgressSampleTick >= PROGRESS_SAMPLE_TICKS) {
                // Squared distance since the last sample. The sample point is refreshed each time,
                // so only consecutive still samples add up.
                double moved = maid.position().distanceToSqr(state.lastProgressX,
                        state.lastProgressY, state.lastProgressZ);
                if (moved < 0.01) {
                    state.stuckSamples++;
                } else {
                    state.stuckSamples = 0;
                }
                state.lastProgressX = maid.getX();
                state.lastProgressY = maid.getY();
                state.lastProgressZ = maid.getZ();
                state.lastProgressSampleTick = gameTime;
                if (state.stuckSamples >= STUCK_SAMPLES) {
                    abortWalk(maid, state);
                    return;
                }
            }
            // Open doors/gates in the way, close passed ones, and re-path once the current path ends.
            MaidDoorHelper.openBlockingDoorOrGate(maid);
            MaidDoorHelper.closePassedDoors(maid);
            Path path = maid.getNavigation().getPath();
            // moveTo is re-issued only when there is no path or it has finished, so a path in
            // progress is not replaced every tick; this also retries after a door opens.
            if (path == null || path.isDone()) {
                maid.getNavigation().moveTo(tx, ty, tz, WALK_SPEED);
            }
            return;
        }

        if (state.phase == PHASE_MODE) {
            // Owner gone / dead / different dimension -> exit.
            if (owner == null || !owner.isAlive() || owner.level() != maid.level()) {
                // owner may be null here, in which case exitMode sends no packet.
                exitMode(maid, state, owner, false);
                return;
            }
            // Exit beyond the configured range.
            double range = ModConfig.CONFIG.hairBrushExitRange.get();
            // Compared squared. With a configured range of 8, the maid exits once the owner is
            // more than 8 blocks away, i.e. distanceSqr above 64.
            if (maid.distanceToSqr(owner) > range * range) {
                exitMode(maid, state, owner, false);
                return;
            }
            // Keep the maid frozen.
            maid.setNoAi(true);
            // Horizontal lock only — vertical motion is preserved. Direction input is applied
            // server-side in onControl() via teleportTo.
            maid.setDeltaMovement(0.0, maid.getDeltaMovement().y, 0.0);
            maid.getNavigation().stop();
            if (maid.isSleeping()) {
                maid.stopSleeping();
            }
            // Return to the idle brush anim once a one-shot anim ends.
            if (gameTime >= state.activeBrushEndTick && maid.animationId != BRUSH0_ANIM_ID) {
                // activeBrushEndTick is 0 on entry, so this only waits while a one-shot from
                // onBrushPart is still running. The id check avoids resending the packet every
                // tick.
                setMaidAnimation(maid, BRUSH0_ANIM_ID);
            }
            // Re-send the controls hint every 2s while engaged.
            if (gameTime - state.lastHintTick >= HINT_INTERVAL_TICKS) {
                state.lastHintTick = gameTime;
                sendActionBar(owner, BRUSH_HINT_TEXT);
            }
        }
    }

    /** Begin mode: pin the maid and switch to the brush-idle anim. */
    private static void enterMode(EntityMaid maid, BrushState state, ServerPlayer owner) {
        // Shared by startGroomingNow and walk arrival. It resets activeBrushEndTick to 0 so the
        // idle anim stays until a part is brushed, and restarts the hint timer because a hint is
        // sent right here.
        state.phase = PHASE_MODE;
        state.activeBrushEndTick = 0;
        state.lastHintTick = maid.level().getGameTime();
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID()); // walking ended
        maid.setNoAi(true);
        // Zero horizontal motion, keep vertical motion.
        maid.setDeltaMovement(0.0, maid.getDeltaMovement().y, 0.0);
        if (maid.isMaidInSittingPose()) {
            maid.setInSittingPose(false);
        }
        // Lets onMaidTick detect and release a maid frozen in mode whose STATES entry was lost.
        maid.getPersistentData().putBoolean(BRUSH_MARKER_KEY, true);
        setMaidAnimation(maid, BRUSH0_ANIM_ID);
        if (owner != null) {
            // Only the owner's client is told that this entity id is in mode; other players
            // receive just the animation.
            NetworkHandler.sendToClientPlayer(new BrushModeStatePacket(maid.getId(), true), owner);
            // Initial controls hint shows immediately on mode entry.
            sendActionBar(owner, BRUSH_HINT_TEXT);
        }
    }

    /**
     * Walk-phase exit. It drops the state and restores task and home mode, but leaves AI,
     * animation and the marker alone, because startWalk sets none of them.
     */
    private static void abortWalk(EntityMaid maid, BrushState state) {
        STATES.remove(maid.getUUID());
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID());
        restoreTask(maid, state);
    }

    /**
     * Teardown used by every mode exit and by walks ended through the config or damage. Removing
     * the STATES entry first means later ticks and packets for this maid find no session. The
     * owner is notified only when it is a ServerPlayer.
     */
    private static void exitMode(EntityMaid maid, BrushState state, Player owner, boolean silent) {
        STATES.remove(maid.getUUID());
        maid.getPersistentData().remove(BRUSH_MARKER_KEY);
        maid.setNoAi(false);
        // Fully stop (incl. vertical) so she can't drift after release.
        maid.setDeltaMovement(0.0, 0.0, 0.0);
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID());
        clearBrushAnimation(maid);
        restoreTask(maid, state);
        if (owner instanceof ServerPlayer sp) {
            NetworkHandler.sendToClientPlayer(new BrushModeStatePacket(maid.getId(), false), sp);
        }
    }

    /**
     * Writes back the saved home mode and task, then clears them, so a second call on the same
     * state changes nothing.
     */
    private static void restoreTask(EntityMaid maid, BrushState state) {
        if (state.hadHomeMode) {
            maid.setHomeModeEnable(state.savedHomeMode);
            state.hadHomeMode = false;
        }
        if (state.savedTask != null) {
            maid.setTask(state.savedTask);
            state.savedTask = null;
        }
    }

    /**
     * Maid-as-avatar control. Flags 0x01-0x08 move the maid yaw-relative by 0.1 blocks via teleport;
     * 0x10 / 0x20 rotate her by one degree. {@link #onMaidTick} zeroes only horizontal
     * {@code deltaMovement}, so vertical motion is kept.
     */
    public static void onControl(ServerPlayer player, int flags) {
        if (!ModConfig.CONFIG.hairBrushEnabled.get()) {
            return;
        }
        // Acts on the nearest in-mode maid this player owns; a player with no such maid is
        // ignored.
        EntityMaid maid = findControlledMaid(player);
        if (maid == null) {
            return;
        }
        float yaw = maid.getYRot();
        double rad = Math.toRadians(yaw);
        // Forward unit vector for Minecraft yaw: yaw 0 gives (0, 1), i.e. +Z, and yaw 90 gives
        // (-1, 0).
        double fwdX = -Math.sin(rad);
        double fwdZ = Math.cos(rad);
        // At yaw 0 this vector is (-1, 0). Flag 0x04 subtracts it and so moves +X; flag 0x08 adds
        // it and moves -X.
        double rightX = -Math.cos(rad);
        double rightZ = -Math.sin(rad);
        double dx = 0, dz = 0;
        if ((flags & 0x01) != 0) { dx += fwdX; dz += fwdZ; }
        if ((flags & 0x02) != 0) { dx -= fwdX; dz -= fwdZ; }
        if ((flags & 0x04) != 0) { dx -= rightX; dz -= rightZ; }
        if ((flags & 0x08) != 0) { dx += rightX; dz += rightZ; }
        // Opposite flags cancel to zero and no teleport happens. Two perpendicular flags move
        // about 0.141 blocks diagonally, since the vector is not normalised.
        if (dx != 0 || dz != 0) {
            maid.teleportTo(maid.getX() + dx * 0.1, maid.getY(), maid.getZ() + dz * 0.1);
        }
        // Each call turns the maid by one degree; both flags together cancel out.
        if ((flags & 0x10) != 0) {
            rotateMaid(maid, 1.0F);
        }
        if ((flags & 0x20) != 0) {
            rotateMaid(maid, -1.0F);
        }
        // Drop any lingering horizontal deltaMovement; preserve vertical.
        maid.setDeltaMovement(0, maid.getDeltaMovement().y, 0);
    }

    /**
     * Body and head yaw are set together with the entity yaw, so the model does not lag behind the
     * new facing.
     */
    private static void rotateMaid(EntityMaid maid, float delta) {
        float yaw = maid.getYRot() + delta;
        maid.setYRot(yaw);
        maid.yBodyRot = yaw;
        maid.yHeadRot = yaw;
    }

    /**
     * Comb hit on a maid part. Validated against active grooming-mode state: any packet without
     * a live {@link BrushState} in {@link #PHASE_MODE} from the owner is silently ignored.
     */
    public static void onBrushPart(ServerPlayer player, UUID maidId, int part, ServerLevel level) {
        // The maid must resolve in the given level before the session is checked.
        EntityMaid maid = resolveMaid(level, maidId);
        if (maid == null) {
            return;
        }
        BrushState state = STATES.get(maidId);
        if (state == null || state.phase != PHASE_MODE) {
            return; // not in grooming mode — reject
        }
        if (!player.getUUID().equals(state.ownerUuid)) {
            return; // someone else's comb
        }
        long gameTime = level.getGameTime();
        // Hits per happy reaction, clamped to at least 1 so a zero or negative config makes every
        // hit happy. With 3, hits one and two play the normal anim, and hit three plays the happy
        // one and resets the counter to 0.
        int happyCount = Math.max(1, ModConfig.CONFIG.hairBrushHappyCount.get());
        int animId;
        int rewardIndex;
        boolean happy = false;
        String[] lines;
        // Each branch sets animId, lines and the reward slot, and sets happy when the count is
        // reached.
        switch (part) {
            case PART_TAIL -> {
                rewardIndex = 1;
                state.tailCount++;
                if (state.tailCount >= happyCount) {
                    state.tailCount = 0;
                    animId = BRUSHTAILHAPPY_ANIM_ID;
                    lines = TAIL_HAPPY_LINES;
                    happy = true;
                } else {
                    animId = BRUSH2_ANIM_ID;
                    lines = TAIL_LINES;
                }
            }
            case PART_LEFT_EAR, PART_RIGHT_EAR -> {
                rewardIndex = part == PART_LEFT_EAR ? 2 : 3;
                // Both ears share earCount, so alternating left and right still counts towards one
                // happy reaction.
                state.earCount++;
                if (state.earCount >= happyCount) {
                    state.earCount = 0;
                    animId = BRUSHEARHAPPY_ANIM_ID;
                    lines = EAR_HAPPY_LINES;
                    happy = true;
                } else {
                    animId = part == PART_LEFT_EAR ? BRUSH4_ANIM_ID : BRUSH3_ANIM_ID;
                    lines = EAR_LINES;
                }
            }
            // Anything that is not tail or an ear, including PART_HAIR, counts as hair and uses
            // reward slot 0.
            default -> {
                rewardIndex = 0;
                state.hairCount++;
                if (state.hairCount >= happyCount) {
                    state.hairCount = 0;
                    animId = BRUSHHAIRHAPPY_ANIM_ID;
                    lines = HAIR_HAPPY_LINES;
                    happy = true;
                } else {
                    animId = BRUSH1_ANIM_ID;
                    lines = HAIR_LINES;
                }
            }
        }
        setMaidAnimation(maid, animId);
        // E.g. at tick 1000 a happy hit sets 1055 and a normal hit 1045; from then on onMaidTick
        // restores the idle anim.
        state.activeBrushEndTick = gameTime + (happy ? HAPPY_TICKS : ONCE_TICKS);
        // Brush reward: +1 heart and +2 favorability, at most once per part per cooldown.
        applyBrushReward(maid, rewardIndex, gameTime);
        // Wine fox maids may drop fur when brushed.
        WineFoxFurDropHelper.tryDropBrush(maid);
        sayWithChat(maid, lines[RANDOM.nextInt(lines.length)]);
        playRandomBrushSound(maid);
        if (happy) {
            // Heart particles go to nearby players only on happy hits.
            NetworkHandler.sendToNearby(maid,
                    new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));
        }
    }

    /** Grants the per-part brush reward (+1 heart, +2 favorability) if that part's cooldown has expired. */
    private static void applyBrushReward(EntityMaid maid, int index, long gameTime) {
        // A new array is all zeros, so each part's first reward passes at any non-negative game
        // time.
        long[] cooldowns = REWARD_COOLDOWN.computeIfAbsent(maid.getUUID(), k -> new long[4]);
        if (gameTime < cooldowns[index]) {
            return;
        }
        // With gameTime 1000, the next reward for this part is allowed from tick 4600. Hits before
        // that still animate and speak but grant nothing.
        cooldowns[index] = gameTime + BRUSH_REWARD_COOLDOWN_TICKS;
        MaidStatsHandler.addHeart(maid, 1);
        // Favorability is skipped if the maid has no manager; the heart is granted regardless.
        if (maid.getFavorabilityManager() != null) {
            maid.getFavorabilityManager().add(2);
        }
    }

    /**
     * Runs before damage is applied to any maid with a session, walking or in mode. It ends the
     * session but does not cancel the damage.
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) {
            return;
        }
        if (maid.level().isClientSide()) {
            return;
        }
        BrushState state = STATES.get(maid.getUUID());
        if (state == null) {
            return;
        }
        // Damage anywhere wakes the maid back to free-control.
        ServerLevel level = (ServerLevel) maid.level();
        // May be null if the owner is not in this level; exitMode then sends no packet.
        Player owner = level.getPlayerByUUID(state.ownerUuid);
        exitMode(maid, state, owner, false);
    }

    /**
     * Only the nearest in-mode maid in the player's current level is released here. onMaidTick
     * aborts walking maids and exits other in-mode maids once it cannot find the owner.
     */
    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Restore the nearest maid this player is grooming.
        EntityMaid maid = findControlledMaid(player);
        if (maid != null) {
            BrushState state = STATES.get(maid.getUUID());
            if (state != null) {
                exitMode(maid, state, player, false);
            }
        }
    }

    /** Nearest server-side maid whose state lists this player as owner and is currently in mode. */
    private static EntityMaid findControlledMaid(Player player) {
        // A player whose level is not a ServerLevel gets null.
        if (!(player.level() instanceof ServerLevel level)) {
            return null;
        }
        EntityMaid nearest = null;
        double best = Double.MAX_VALUE;
        // Scans all sessions. Entries for maids in other levels do not resolve through this
        // level's getEntity and are skipped.
        for (Map.Entry<UUID, BrushState> e : STATES.entrySet()) {
            BrushState state = e.getValue();
            if (state.phase != PHASE_MODE || !player.getUUID().equals(state.ownerUuid)) {
                continue;
            }
            if (level.getEntity(e.getKey()) instanceof EntityMaid maid) {
                double dist = maid.distanceToSqr(player);
                if (dist < best) {
                    best = dist;
                    nearest = maid;
                }
            }
        }
        return nearest;
    }

    /**
     * Null when the UUID is not loaded in this level or belongs to a different entity type.
     */
    private static EntityMaid resolveMaid(ServerLevel level, UUID uuid) {
        return level.getEntity(uuid) instanceof EntityMaid maid ? maid : null;
    }

    /**
     * Picks one of three brush sounds with equal chance, at full volume and normal pitch.
     */
    private static void playRandomBrushSound(EntityMaid maid) {
        net.minecraft.sounds.SoundEvent[] sounds = {
                ModSounds.MAID_BRUSH1.get(),
                ModSounds.MAID_BRUSH2.get(),
                ModSounds.MAID_BRUSH3.get(),
        };
        maid.playSound(sounds[RANDOM.nextInt(sounds.length)], 1.0F, 1.0F);
    }

    /**
     * Sets the id on the server entity and broadcasts it to nearby clients. The record time uses
     * wall-clock millis, not game ticks.
     */
    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static void clearBrushAnimation(EntityMaid maid) {
        int id = maid.animationId;
        // Only ids 201 to 208, the brush and happy range, are reset to 0; any other animation
        // keeps playing.
        if (id < BRUSH0_ANIM_ID || id > BRUSHEARHAPPY_ANIM_ID) {
            return;
        }
        maid.animationId = 0;
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
    }

    /**
     * Non-server players are ignored, so client-side callers send nothing.
     */
    private static void sendActionBar(Player player, String text) {
        if (player instanceof ServerPlayer sp) {
            sp.displayClientMessage(Component.literal(text), true);
        }
    }

    /**
     * Shows the line twice: as a pink bubble over the maid and as an uncoloured chat message to
     * players within CHAT_RANGE_SQ.
     */
    private static void sayWithChat(EntityMaid maid, String text) {
        Component pink = Component.literal(text).withColor(PINK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pink));
        MaidChatMessage.broadcast(maid, Component.literal(text), CHAT_RANGE_SQ);
    }

    /** Resolved walking target: the clicked support block, where the maid pathfinds to, whether to snap onto the top on arrival, and the height to stand at. */
    private record WalkPlan(BlockPos supportPos, BlockPos walkTarget, boolean snap, double standY) {
    }

    /**
     * Mutable per-maid session record stored in STATES. Fields used in only one phase keep their
     * defaults otherwise; e.g. target and supportPos stay null after startGroomingNow.
     */
    private static final class BrushState {
        UUID ownerUuid;
        int phase = PHASE_NONE;
        /**
         * Cell the navigation walks to: a neighbour of supportPos in snap mode, otherwise the cell
         * above it.
         */
        BlockPos target;
        BlockPos supportPos;
        /**
         * When true, arrival is judged against supportPos and the maid is teleported to standY on
         * top of it.
         */
        boolean snapToTop;
        double standY;
        long walkStartTick;
        long lastProgressSampleTick;
        double lastProgressX;
        double lastProgressY;
        double lastProgressZ;
        /**
         * Consecutive stationary samples, reset to 0 by any sample that moved.
         */
        int stuckSamples;
        /**
         * Game tick when the current one-shot anim ends; 0 after enterMode means none is running.
         */
        long activeBrushEndTick = -1;
        long lastHintTick = -1;
        /**
         * Hits since the last happy reaction for each part group; the two ears share one counter.
         */
        int hairCount;
        int tailCount;
        int earCount;
        /**
         * Non-idle task taken from the maid at session start, or null; restoreTask clears it.
         */
        IMaidTask savedTask;
        /**
         * hadHomeMode marks that savedHomeMode holds a value to restore; both session starters set
         * it.
         */
        boolean hadHomeMode;
        boolean savedHomeMode;
    }
}
