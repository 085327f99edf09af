/*
 * Handles a sneaking, empty-handed player hitting a maid's body on the server. The damage Pre
 * handler opens a 10-tick pull window and a 20-tick cooldown, both keyed by maid UUID in static
 * maps. It also interrupts hanging, dancing and other interactions, and shows a random line as a
 * pink bubble, a chat broadcast and a packet to nearby clients. While the window is open, the
 * damage Post handler clears the hurt timers and moves the maid in front of the attacker, and the
 * knockback handler cancels knockback. For a given hit, Pre must run before Post, because Post
 * reads the end tick that Pre stores.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;
import cn.lanvovik.maid_cute_activity.mixin.LivingEntityAccessor;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;

/**
 * 拉尾巴逻辑。
 *
 * 触发条件：玩家潜行且主手为空时攻击女仆身体（非头部），
 * 且不在拉耳朵、孤独套麻袋期间。
 *
 * 行为：
 * - 不取消伤害，但清除 hurtTime/hurtDuration 并阻止击退
 * - 播放随机台词（粉色气泡 + 聊天消息）
 * - 女仆瞬移到玩家面前，持续 10 tick
 * - 20 tick 冷却
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class PullwbHandler {
    private PullwbHandler() {}

    /**
     * PullwbPacket carries the index chosen from this array, so reordering entries changes which
     * line a given index names.
     */
    private static final String[] PULLWB_MESSAGES = {
        "干嘛扯我尾巴~",
        "尾巴好疼啊，别扯啦~",
        "呜呜呜我的尾巴~"
    };

    /**
     * Measured in level game ticks: a pull at tick 1000 blocks new pulls until tick 1020.
     */
    private static final int COOLDOWN_TICKS = 20;
    /**
     * A pull at tick 1000 stores end tick 1010, and teleport and knockback cancelling apply only
     * while game time is below 1010.
     */
    private static final int PULLWB_DURATION_TICKS = 10;
    private static final int PINK_COLOR = 0xFF69B4;
    /**
     * This is a squared distance, so 400 stands for a 20-block radius.
     */
    private static final double CHAT_RANGE_SQ = 20.0 * 20.0;

    private static final Random RANDOM = new Random();

    /**
     * Entries stay until cancelPullwb or the periodic cleanup in onMaidTick removes them, even
     * after they expire.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * Holds the tick at which each maid's pull window ends; onMaidTick removes an entry once that
     * tick is reached.
     */
    private static final Map<UUID, Long> PULLWB_END_TICKS = new HashMap<>();

    /**
     * 判定本次伤害是否为拉尾巴。
     */
    public static boolean isPullTailHit(EntityMaid maid, DamageSource source) {
        // Runs the same checks as onLivingDamagePre but ignores the cooldown and changes nothing,
        // so it can return true during a cooldown.
        if (maid == null || maid.level().isClientSide()) return false;
        if (!ModConfig.CONFIG.pullwbEnabled.get()) return false;

        Entity attacker = source.getEntity();
        if (!(attacker instanceof Player player)) return false;
        if (!player.isCrouching()) return false;
        if (!player.getMainHandItem().isEmpty()) return false;

        // Head hits belong to the ear-pull logic, and a pull is also refused while an ear pull or
        // choke is already running.
        if (PullearHandler.isHeadHit(player, maid)) return false;
        if (PullearHandler.isPullearActive(maid)) return false;
        if (LonelinessHandler.isChokeActive(maid)) return false;

        return true;
    }

    /**
     * 伤害 Pre 阶段：判定并触发拉尾巴。
     */
    @SubscribeEvent
    public static void onLivingDamagePre(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        if (!ModConfig.CONFIG.pullwbEnabled.get()) return;

        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof Player player)) return;
        if (!player.isCrouching()) return;
        if (!player.getMainHandItem().isEmpty()) return;

        if (PullearHandler.isHeadHit(player, maid)) return;
        if (PullearHandler.isPullearActive(maid)) return;
        if (LonelinessHandler.isChokeActive(maid)) return;

        // 立即打断套麻袋 Hang（孤独套麻袋 / player 绑麻袋）。
        HangMaidHandler.releaseHang(maid);
        HangTypeHandler.releaseHangType(maid);

        // The hang release above happens before this cooldown check, so a hit during the cooldown
        // still frees a hanging maid.
        long currentTick = maid.level().getGameTime();
        UUID maidUUID = maid.getUUID();
        Long cooldownEnd = COOLDOWNS.get(maidUUID);
        // A hit inside the cooldown returns without updating the map, so repeated hits do not push
        // the cooldown further out.
        if (cooldownEnd != null && currentTick < cooldownEnd) {
            return;
        }

        // 重置冷却
        COOLDOWNS.put(maidUUID, currentTick + COOLDOWN_TICKS);

        // 标记拉尾巴互动状态
        TailPullInteractionHandler.onTailPulled(maid);

        // 取消其他互动/气泡/动画
        LonelinessHandler.cancelInteractionEventsForPullwb(maid);
        MoreDanceHandler.cancelDance(maid);

        // 标记拉尾巴结束时间，供 Post 触发瞬移
        long end = currentTick + PULLWB_DURATION_TICKS;
        // onLivingDamagePost, onKnockback and isPullwbActive all compare the current game time
        // against this value.
        PULLWB_END_TICKS.put(maidUUID, end);

        // 随机台词
        int messageIndex = RANDOM.nextInt(PULLWB_MESSAGES.length);
        // The same index picks the local text and is sent in the packet, so server and clients
        // refer to one entry.
        String message = PULLWB_MESSAGES[messageIndex];

        // 服务端粉色气泡
        net.minecraft.network.chat.Component pinkMsg =
                net.minecraft.network.chat.Component.literal(message).withColor(PINK_COLOR);
        MaidChatBubbles.add(maid, TextChatBubbleData.type2(pinkMsg));

        // 聊天消息
        MaidChatMessage.broadcast(maid, net.minecraft.network.chat.Component.literal(message), CHAT_RANGE_SQ);

        // 网络包：通知附近客户端
        NetworkHandler.sendToNearby(maid, new PullwbPacket(maidUUID, messageIndex));
    }

    /**
     * Post 阶段：清除受伤状态并瞬移（仅服务端）。
     */
    @SubscribeEvent
    public static void onLivingDamagePost(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;

        UUID maidUUID = maid.getUUID();
        Long endTick = PULLWB_END_TICKS.get(maidUUID);
        // The window can still be open for a hit that Pre rejected. For example, a pull at tick
        // 1000 opens the window until 1010, and a second hit at 1005 is refused by the cooldown
        // but still teleports the maid here.
        if (endTick == null || maid.level().getGameTime() >= endTick) {
            return;
        }

        // 清除原版伤害动画残留（hurtTime/hurtDuration）
        ((LivingEntityAccessor) maid).setHurtTime(0);
        ((LivingEntityAccessor) maid).setHurtDuration(0);

        // The hurt timers are cleared before this check, so any damage inside the window clears
        // them, even damage without a player source.
        Entity attacker = event.getSource().getEntity();
        if (!(attacker instanceof Player player)) return;

        // The look vector has unit length, so the maid lands at most one block ahead horizontally
        // and at the player's feet height. For example, a look of (0.6, -0.8, 0) shifts x by 0.6.
        Vec3 look = player.getLookAngle();
        double x = player.getX() + look.x;
        double y = player.getY();
        double z = player.getZ() + look.z;
        maid.teleportTo(x, y, z);
    }

    /**
     * 拉尾巴期间阻止击退。
     * 拉尾巴不取消伤害，需要在此阻止位移。
     */
    @SubscribeEvent
    public static void onKnockback(LivingKnockBackEvent event) {
        // There is no client-side check here, and the map only gets entries from the server-side
        // Pre handler.
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        UUID maidUUID = maid.getUUID();
        Long endTick = PULLWB_END_TICKS.get(maidUUID);
        if (endTick != null && maid.level().getGameTime() < endTick) {
            event.setCanceled(true);
        }
    }

    /**
     * 每 tick 清理过期状态（服务端）。
     */
    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        long currentTick = maid.level().getGameTime();
        UUID maidUUID = maid.getUUID();

        // Only the pull window is expired here, while cooldown entries wait for cancelPullwb or
        // the periodic cleanup.
        Long pullwbEnd = PULLWB_END_TICKS.get(maidUUID);
        if (pullwbEnd != null && currentTick >= pullwbEnd) {
            PULLWB_END_TICKS.remove(maidUUID);
        }

        // This fires once every 200 game ticks (10 seconds at 20 ticks per second), and it fires
        // on each maid's tick that lands on such a tick.
        if (currentTick % 200 == 0) {
            // The client-side return above means the level is a ServerLevel at this point.
            net.minecraft.server.level.ServerLevel serverLevel =
                    (net.minecraft.server.level.ServerLevel) maid.level();
            MaidGlobalCleanup.removeIfMissingAnywhere(serverLevel.getServer(), COOLDOWNS);
            MaidGlobalCleanup.removeIfMissingAnywhere(serverLevel.getServer(), PULLWB_END_TICKS);
        }
    }

    /**
     * 检查女仆是否正在拉尾巴。
     */
    public static boolean isPullwbActive(EntityMaid maid) {
        if (maid == null || maid.level().isClientSide()) return false;
        Long endTick = PULLWB_END_TICKS.get(maid.getUUID());
        // Uses the same strict comparison as onKnockback, so at the end tick itself the pull is
        // already over.
        return endTick != null && maid.level().getGameTime() < endTick;
    }

    /**
     * 清除拉尾巴状态与冷却。
     */
    public static void cancelPullwb(EntityMaid maid) {
        // Removing the cooldown as well means the next qualifying hit starts a new pull at once.
        UUID uuid = maid.getUUID();
        PULLWB_END_TICKS.remove(uuid);
        COOLDOWNS.remove(uuid);
    }
}
