/*
 * Runs the server side of a player leading their own tamed maid by the hand. A start request
 * checks the owner, the maid, the range and an empty main hand. It then saves the maid's sitting
 * pose, home mode and non-idle task into a HoldHandState in STATES and tells the owner's client.
 * From then on each maid tick first walks her to within one block horizontally of the owner, then
 * keeps her there facing the owner with a left or right hold animation. Owner requests, an absent
 * owner, an item in hand and the config switch end the hold through endHold, which removes the
 * state and restores what was saved. While any state names a player, that player's tick slows them
 * and stops sprinting; all three maps are unlocked HashMaps, so every caller must run on the
 * server thread.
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

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** 女仆牵手服务端逻辑 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class HoldHandHandler {

    private HoldHandHandler() {}

    /**
     * Animation ids pinned on the maid during a hold; clearHoldHandAnimation resets to 0 only when
     * the current id is one of these two.
     */
    public static final int HOLDHAND_LEFT_ANIM_ID = 209;
    public static final int HOLDHAND_RIGHT_ANIM_ID = 210;

    /**
     * Side codes sent by the client; onStart maps any value other than SIDE_RIGHT to SIDE_LEFT,
     * e.g. 5 becomes 0.
     */
    public static final int SIDE_LEFT = 0;
    public static final int SIDE_RIGHT = 1;

    private static final double WALK_SPEED = 0.6;
    /**
     * 到达阈值（与主人水平距离的平方不超过该值即视为"到达"）。
     */
    private static final double KEEP_DIST_SQ = 1.0;
    /**
     * Squared start range: the owner must be within 8 blocks of the maid (8 * 8 = 64).
     */
    private static final double INTERACT_RANGE_SQ = 64.0;
    /**
     * Minimum gap between two spoken lines per maid: 300 ticks, which is 15 seconds at 20 ticks
     * per second.
     */
    private static final long SPEECH_COOLDOWN_TICKS = 300L;
    private static final int PINK_COLOR = 0xFF69B4;
    private static final double CHAT_RANGE_SQ = 400.0;

    private static final ResourceLocation SLOW_ID =
        ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "hold_hand_slow");

    /**
     * ADD_MULTIPLIED_TOTAL with -0.30 multiplies the owner's final movement speed by 0.7, e.g. 0.1
     * becomes 0.07; the fixed SLOW_ID lets onPlayerTick test for and remove exactly this modifier.
     */
    private static final AttributeModifier SLOW_MODIFIER =
        new AttributeModifier(SLOW_ID, -0.30, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    private static final Random RANDOM = new Random();
    private static final String[] HOLD_LINES = {
            "诶...被主人牵着手，好开心~",
            "主人的手心...好温暖...",
            "嘿嘿...被主人牵着手，感觉好安心呀~",
            "嘿嘿...被主人牵着手，好幸福~",
            "主人主人，就这样一直牵着好不好~",
            "哇——主人牵我了，好开心！",
            "诶？主人牵着我的手是要带我去哪里玩吗？",
            "呜...好喜欢主人的手...想一直蹭...",
            "被主人牵着手，变得元气满满起来了呢!",
    };

    /**
     * The phase stays WALK until the maid first comes within KEEP_DIST_SQ of the owner, then stays
     * ACTIVE for the rest of the hold; nothing sets it back to WALK.
     */
    private static final int PHASE_WALK = 0;
    private static final int PHASE_ACTIVE = 1;

    /**
     * Per-maid hold record: who holds her and on which side, the phase, and what onStart changed
     * on the maid (sitting pose, home mode, task) so that endHold can put it back.
     */
    private static final class HoldHandState {
        UUID ownerUuid;
        int side;
        int phase = PHASE_WALK;
        boolean wasSitting;
        IMaidTask savedTask;
        boolean hadHomeMode;
        boolean savedHomeMode;
    }

    /**
     * Active holds keyed by maid UUID; the key being present is what isHoldHandActive and
     * isPlayerHolding test.
     */
    private static final Map<UUID, HoldHandState> STATES = new HashMap<>();
    // 上次发放好感的游戏刻（用于冷却）
    private static final Map<UUID, Long> HEART_AWARD_TICK = new HashMap<>();
    /**
     * Game tick of each maid's last spoken line, read by trySay; like HEART_AWARD_TICK it outlives
     * the hold and is pruned through MaidGlobalCleanup.
     */
    private static final Map<UUID, Long> SPEECH_TICK = new HashMap<>();

    /**
     * Always false on the client, because STATES is filled only by server-side code.
     */
    public static boolean isHoldHandActive(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return false;
        return STATES.containsKey(maid.getUUID());
    }

    /**
     * 服务端入口：请求开始牵手。
     */
    public static void onStart(ServerPlayer player, UUID maidId, int side, ServerLevel level, long gameTime) {
        // A failed check ignores the request without any reply, so the client receives no
        // HoldHandStatePacket.
        if (!ModConfig.CONFIG.holdHandEnabled.get()) return;
        EntityMaid maid = resolveMaid(level, maidId);
        if (maid == null || !maid.isAlive()) return;
        if (!maid.isTame() || !player.getUUID().equals(maid.getOwnerUUID())) return;
        if (player.distanceToSqr(maid) > INTERACT_RANGE_SQ) return;
        if (!player.getMainHandItem().isEmpty()) return;
        if (maid.isPassenger()) return;
        if (BrushRequestHandler.isBrushRequestActive(maid)) return;

        side = side == SIDE_RIGHT ? SIDE_RIGHT : SIDE_LEFT;

        // A repeated start for a maid already held only switches the side; the saved pose, home
        // mode, task and heart cooldown stay as first recorded.
        HoldHandState existing = STATES.get(maidId);
        if (existing != null) {
            existing.side = side;
            return;
        }

        HoldHandState state = new HoldHandState();
        state.ownerUuid = player.getUUID();
        state.side = side;
        state.phase = PHASE_WALK;
        SlapHandler.interruptOtherEvents(maid);
        SlapHandler.cancelSlap(maid);
        // Only a sitting pose is remembered; a sleeping maid is woken, and endHold does not put
        // her back to sleep.
        if (maid.isMaidInSittingPose()) {
            state.wasSitting = true;
            maid.setInSittingPose(false);
        }
        if (maid.isSleeping()) {
            maid.stopSleeping();
        }
        maid.getNavigation().stop();
        // 保存家模式并暂时关闭，结束牵手时恢复
        state.savedHomeMode = maid.isHomeModeEnable();
        // hadHomeMode is set unconditionally, so restoreTask always writes savedHomeMode back,
        // whether home mode was on or off.
        state.hadHomeMode = true;
        maid.setHomeModeEnable(false);
        // 非赋闲任务先保存，切换为赋闲任务，结束牵手时恢复
        var current = maid.getTask();
        // An idle or null task is not saved; savedTask then stays null and restoreTask leaves
        // whatever task the maid has at the end.
        if (current != null && !(current instanceof TaskIdle)) {
            state.savedTask = current;
            maid.setTask(TaskManager.getIdleTask());
        }
        STATES.put(maidId, state);

        trySay(maid, gameTime);

        // Converts config seconds to ticks, with negative values clamped to 0. For example, 30 s
        // gives 600 ticks: after an award at tick 500, a start at tick 1000 gets no hearts, but
        // one at tick 1100 does.
        long heartCooldown = Math.max(0, ModConfig.CONFIG.holdHandHeartCooldownSeconds.get()) * 20L;
        Long lastHeart = HEART_AWARD_TICK.get(maidId);
        if (lastHeart == null || gameTime - lastHeart >= heartCooldown) {
            HEART_AWARD_TICK.put(maidId, gameTime);
            MaidStatsHandler.addHeart(maid, 2);
        }

        NetworkHandler.sendToClientPlayer(new HoldHandStatePacket(maid.getId(), true), player);
    }

    /** 服务端入口：请求结束牵手。 */
    public static void onEnd(ServerPlayer player, UUID maidId, ServerLevel level, long gameTime) {
        // Only the player recorded as owner may end the hold; if the maid cannot be resolved in
        // this level, the state is dropped without restoring her.
        HoldHandState state = STATES.get(maidId);
        if (state == null) return;
        if (!player.getUUID().equals(state.ownerUuid)) return;
        EntityMaid maid = resolveMaid(level, maidId);
        if (maid == null) {
            STATES.remove(maidId);
            return;
        }
        endHold(maid, state);
    }

    /**
     * Cancels the owner's and anyone else's main-hand right-clicks on a held maid on the server,
     * reporting SUCCESS, so the usual entity interaction does not run while she is led.
     */
    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getTarget() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.holdHandEnabled.get()) return;
        if (!isHoldHandActive(maid)) return;

        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        var maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();
        // Every 200 ticks (10 s) the cooldown maps are pruned; this runs inside each ticking
        // maid's event, so it can repeat several times in that tick.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), HEART_AWARD_TICK);
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), SPEECH_TICK);
        }

        HoldHandState state = STATES.get(maidId);
        if (state == null) return;

        // A dead maid only loses her state and animation; her task, home mode and pose are not
        // restored, and the owner gets no state packet.
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            clearHoldHandAnimation(maid);
            return;
        }
        if (!ModConfig.CONFIG.holdHandEnabled.get()) {
            endHold(maid, state);
            return;
        }

        // The owner is looked up in the maid's level, so an owner who changed dimension or logged
        // out comes back null and the hold ends.
        ServerPlayer owner = (level.getPlayerByUUID(state.ownerUuid) instanceof ServerPlayer sp) ? sp : null;
        if (owner == null || !owner.isAlive() || owner.level() != maid.level()) {
            endHold(maid, state);
            return;
        }
        if (!owner.getMainHandItem().isEmpty()) {
            endHold(maid, state);
            return;
        }

        // The owner's position is taken at the maid's own Y, so only horizontal distance counts:
        // 0.6 blocks east and 0.6 north gives 0.72, which is inside KEEP_DIST_SQ.
        double distSq = maid.distanceToSqr(owner.getX(), maid.getY(), owner.getZ());

        if (state.phase == PHASE_WALK) {
            if (distSq <= KEEP_DIST_SQ) {
                enterActive(maid, state);
            } else {
                // 需要走近主人 → 允许开门/闸门
                MaidDoorHelper.openBlockingDoorOrGate(maid);
                MaidDoorHelper.closePassedDoors(maid);
                // 仅在没有路径或路径已走完时才重新寻路，避免每 tick 重算
                if (maid.getNavigation().getPath() == null || maid.getNavigation().getPath().isDone()) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), WALK_SPEED);
                }
            }
        } else {
            // 激活态：保持距离 + 朝向主人 + 保持牵手动画
            faceOwner(maid, owner);
            if (distSq > KEEP_DIST_SQ) {
                MaidDoorHelper.openBlockingDoorOrGate(maid);
                MaidDoorHelper.closePassedDoors(maid);
                // 只有当整个寻路结束才重新下达目标，避免每 tick 重算
                if (maid.getNavigation().getPath() == null || maid.getNavigation().getPath().isDone()) {
                    maid.getNavigation().moveTo(owner.getX(), owner.getY(), owner.getZ(), WALK_SPEED);
                }
            } else {
                maid.getNavigation().stop();
            }
            // Runs every tick, so if anything else changes animationId, the hold animation is back
            // on the next tick.
            pinAnimation(maid, state);
        }

        // Attempted every tick while held, but trySay's cooldown lets at most one line through per
        // 300 ticks.
        trySay(maid, gameTime);
    }

    /**
     * A line is said only when at least SPEECH_COOLDOWN_TICKS have passed since the last one; a
     * line at tick 1000 means silence until tick 1300.
     */
    private static void trySay(EntityMaid maid, long gameTime) {
        UUID id = maid.getUUID();
        Long last = SPEECH_TICK.get(id);
        if (last != null && gameTime - last < SPEECH_COOLDOWN_TICKS) return;
        SPEECH_TICK.put(id, gameTime);
        sayPink(maid, HOLD_LINES[RANDOM.nextInt(HOLD_LINES.length)]);
    }

    private static void enterActive(EntityMaid maid, HoldHandState state) {
        state.phase = PHASE_ACTIVE;
        maid.getNavigation().stop();
        // The approach is over, so the path is stopped and the maid's entry in MaidDoorHelper is
        // cleared.
        MaidDoorHelper.clear(maid.getUUID());
        pinAnimation(maid, state);
    }

    private static void pinAnimation(EntityMaid maid, HoldHandState state) {
        int animId = state.side == SIDE_RIGHT ? HOLDHAND_RIGHT_ANIM_ID : HOLDHAND_LEFT_ANIM_ID;
        // Resends only when the id differs, so a steady hold costs one packet rather than one per
        // tick.
        if (maid.animationId != animId) {
            setMaidAnimation(maid, animId);
        }
    }

    private static void faceOwner(EntityMaid maid, Player owner) {
        double dx = owner.getX() - maid.getX();
        double dz = owner.getZ() - maid.getZ();
        // atan2 measures from +X, while Minecraft yaw 0 faces +Z, hence the 90-degree shift: an
        // owner straight along +Z gives atan2(1, 0) = 90 degrees and yaw 0.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        maid.setYRot(yaw);
        maid.yBodyRot = yaw;
        maid.yHeadRot = yaw;
        maid.getLookControl().setLookAt(owner);
    }

    private static void endHold(EntityMaid maid, HoldHandState state) {
        // The state is removed first, so the owner loses the slow modifier on their next tick
        // unless another hold names them. The maid is then restored, and the owner's client is
        // told only if the owner is in the maid's level.
        STATES.remove(maid.getUUID());
        maid.getNavigation().stop();
        MaidDoorHelper.clear(maid.getUUID());
        clearHoldHandAnimation(maid);
        restoreTask(maid, state);
        if (state.wasSitting && !maid.isMaidInSittingPose()) {
            maid.setInSittingPose(true);
        }
        ServerLevel level = (ServerLevel) maid.level();
        if (level.getPlayerByUUID(state.ownerUuid) instanceof ServerPlayer sp) {
            NetworkHandler.sendToClientPlayer(new HoldHandStatePacket(maid.getId(), false), sp);
        }
    }

    /**
     * Each field is cleared after use, so a second call does not apply it again.
     */
    private static void restoreTask(EntityMaid maid, HoldHandState state) {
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
     * 牵手期间给主人加上减速修饰并禁止疾跑，牵手结束后移除减速。
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        AttributeInstance attr =
            player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (attr == null) return;

        boolean holding = isPlayerHolding(player);
        // The modifier is added once and detected by SLOW_ID, while sprinting is switched off on
        // every tick of the hold.
        boolean hasModifier = attr.hasModifier(SLOW_ID);

        if (holding) {
            if (!hasModifier) {
                attr.addTransientModifier(SLOW_MODIFIER);
            }
            player.setSprinting(false);
        } else if (hasModifier) {
            attr.removeModifier(SLOW_ID);
        }
    }

    private static boolean isPlayerHolding(ServerPlayer player) {
        // Linear scan over all holds, run for every server player each tick; a player holding
        // several maids is still slowed only once.
        for (HoldHandState state : STATES.values()) {
            if (state.ownerUuid.equals(player.getUUID())) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onMaidLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        // A maid that is removed or unloaded no longer ticks, so its hold is dropped here.
        STATES.remove(maid.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // Iterates over a copy because endHold and remove both change STATES inside the loop; only
        // maids in the player's current level resolve, and holds on other maids are dropped
        // without restoring them.
        for (Map.Entry<UUID, HoldHandState> e : new HashMap<>(STATES).entrySet()) {
            if (!e.getValue().ownerUuid.equals(player.getUUID())) continue;
            if (level.getEntity(e.getKey()) instanceof EntityMaid maid) {
                endHold(maid, e.getValue());
            } else {
                STATES.remove(e.getKey());
            }
        }
    }

    private static EntityMaid resolveMaid(ServerLevel level, UUID uuid) {
        return level.getEntity(uuid) instanceof EntityMaid maid ? maid : null;
    }

    private static void setMaidAnimation(EntityMaid maid, int animId) {
        maid.animationId = animId;
        // Each change resets animationRecordTime and sends the new id to nearby clients in a
        // MaidAnimationPackage.
        maid.animationRecordTime = System.currentTimeMillis();
        NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), animId));
    }

    private static void clearHoldHandAnimation(EntityMaid maid) {
        int id = maid.animationId;
        // Only the two hold ids are reset to 0, so an unrelated animation set meanwhile is kept.
        if (id == HOLDHAND_LEFT_ANIM_ID || id == HOLDHAND_RIGHT_ANIM_ID) {
            maid.animationId = 0;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 0));
        }
    }

    private static void sayPink(EntityMaid maid, String text) {
        // The bubble shows the text in PINK_COLOR, while the chat broadcast gets the same text
        // uncoloured, within CHAT_RANGE_SQ.
        Component pink = Component.literal(text).withColor(PINK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pink));
        MaidChatMessage.broadcast(maid, Component.literal(text), CHAT_RANGE_SQ);
    }
}
