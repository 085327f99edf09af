/*
 * Decides on the server when a maid reacts to a nearby armed player and tells nearby clients to
 * play or stop the afraid animation. Each maid tick runs a fixed sequence of steps over one
 * AfraidWeaponState per maid UUID: expire, interrupt, config gate, active and cooldown skips, the
 * exclusion check, and then a continuous watch timer. When the watch timer reaches the configured
 * length it triggers. A trigger sets the active end and the cooldown end together and sends a
 * packet carrying the duration. Every cancel sends the same packet with duration zero. Natural
 * expiry sends nothing, because clients count down on their own.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * 加盾武器防御动作（服务端）：附近有玩家手持剑/斧时，女仆播放 afraid 动画。
 * <p>
 * <strong>触发流程</strong>：
 * <ol>
 *   <li>扫描女仆 5 格内主手持 {@link ItemTags#SWORDS}/{@link ItemTags#AXES} 但 <em>不是 {@link Items#DIAMOND_SWORD}</em> 的玩家</li>
 *   <li>女仆对该玩家有视线</li>
 *   <li>连续满足 afraidWeaponWatchSeconds 秒（条件中断则重置）</li>
 *   <li>达标 → 广播动画 packet，持续 afraidWeaponDurationSeconds 秒，并进入冷却</li>
 * </ol>
 *
 * <strong>取消触发</strong>：
 * <ul>
 *   <li>女仆受到玩家造成的伤害</li>
 *   <li>女仆进入低血量或流浪状态</li>
 *   <li>配置关闭该功能</li>
 * </ul>
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class AfraidWeaponHandler {

    /**
     * Compared squared (25) in findPlayerHoldingWeapon, so no square root is taken per player.
     */
    private static final double DETECT_RANGE = 5.0;

    /**
     * Entries are dropped when their maid is seen dead, and are otherwise left to the global
     * cleanup.
     */
    private static final Map<UUID, AfraidWeaponState> STATES = new HashMap<>();

    private AfraidWeaponHandler() {
    }

    // ===== 每 tick 检测 =====

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        // Runs for every maid ticked while game time is a multiple of 200, for example at 4000 and
        // 4200.
        if (gameTime % 200 == 0) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        AfraidWeaponState state = STATES.computeIfAbsent(maidId, k -> new AfraidWeaponState());

        // 过期自然结束（客户端按自身倒计时停止，无需额外包）
        if (state.activeUntilTick >= 0 && gameTime >= state.activeUntilTick) {
            state.activeUntilTick = -1;
        }

        // 高优先级打断：加盾中进入低血量或流浪状态则立即停止
        if (state.activeUntilTick >= 0
                && (LostStateHandler.isLowHpActive(maid) || RaomingHandler.isRaomingActive(maid))) {
            // Cancelling sends a stop packet but keeps the cooldown set at trigger time.
            cancelAfraidWeapon(maid);
        }

        // config 级开关
        if (!ModConfig.CONFIG.afraidWeaponEnabled.get()) {
            // Turning the feature off while active also stops the animation on clients.
            if (state.activeUntilTick >= 0) cancelAfraidWeapon(maid);
            return;
        }

        // 加盾中：跳过检测（防止堆叠触发）
        if (state.activeUntilTick >= 0) return;

        // 冷却中：跳过检测
        if (state.cooldownEndTick >= 0 && gameTime < state.cooldownEndTick) {
            // Cooldown counts from the trigger, not from the end, so it overlaps the active
            // period: a 30 s cooldown triggered at 1000 lets detection resume at 1600.
            state.watchStartTick = -1;
            return;
        }

        // 处于其他互斥状态 → 中止并重置注视期
        if (!canTrigger(maid)) {
            state.watchStartTick = -1;
            return;
        }

        // The timer does not record which player started it, so different qualifying players
        // following each other without a gap still count as one continuous watch.
        Player weaponPlayer = findPlayerHoldingWeapon(maid);
        if (weaponPlayer == null) {
            state.watchStartTick = -1;
            return;
        }

        // 注视期累积
        long watchTicks = ModConfig.CONFIG.afraidWeaponWatchSeconds.get() * 20L;
        // The first qualifying tick only records the start, so even a watch length of zero needs a
        // second tick to trigger.
        if (state.watchStartTick < 0) {
            state.watchStartTick = gameTime;
            return;
        }
        // With a start at 1000 and 60 watch ticks, this fires at time 1060.
        if (gameTime - state.watchStartTick >= watchTicks) {
            // 触发加盾
            int durationTicks = ModConfig.CONFIG.afraidWeaponDurationSeconds.get() * 20;
            // A 5 s duration gives 100 ticks, so the maid is active until 1160. The watch resets,
            // so a new watch can begin only after the cooldown.
            state.activeUntilTick = gameTime + durationTicks;
            state.cooldownEndTick = gameTime + ModConfig.CONFIG.afraidWeaponCooldownSeconds.get() * 20L;
            state.watchStartTick = -1;

            // Clients receive the duration rather than an end tick and compute the end from their
            // own clock.
            NetworkHandler.sendToNearby(maid, new AfraidWeaponPacket(maidId, durationTicks));
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        // Only damage whose source entity is a player cancels; mob or environmental damage leaves
        // the animation running.
        if (!(event.getSource().getEntity() instanceof Player)) return;

        // 玩家攻击女仆时取消加盾状态
        if (isAfraidWeaponActive(maid)) {
            cancelAfraidWeapon(maid);
        }
    }

    // ===== 触发条件 =====

    private static boolean canTrigger(EntityMaid maid) {
        if (!maid.isAlive()) return false;
        if (maid.isSleeping()) return false;

        // 与其他互斥状态
        if (LostStateHandler.isLowHpActive(maid)) return false;
        if (RaomingHandler.isRaomingActive(maid)) return false;
        if (MoreExpressionHandler.isMoreExpressionActive(maid)) return false;
        if (CompanionHandler.isCompanionActive(maid)) return false;
        if (SleepWithYouHandler.isSleepWithYouActive(maid)) return false;
        if (FleeHandler.isFleeActive(maid)) return false;
        if (MercyHandler.isMercyActive(maid)) return false;
        if (FlattenHandler.isFlattenActive(maid)) return false;
        if (LonelinessHandler.isAnyInteractionActive(maid)) return false;
        if (TailPullInteractionHandler.isInteractionActive(maid)) return false;
        if (MoreDanceHandler.isDanceActive(maid)) return false;
        if (FoodGuardHandler.isGuardEventActive(maid)) return false;
        if (LaowuPoseHandler.isPoseActive(maid)) return false;
        if (PullearHandler.isPullearActive(maid)) return false;

        return true;
    }

    /**
     * 服务端查询女仆是否处于加盾状态；客户端恒返回 false。
     */
    public static boolean isAfraidWeaponActive(EntityMaid maid) {
        // Client calls get false; the client side tracks its own view in AfraidWeaponAnimClient.
        if (maid == null || maid.level().isClientSide()) return false;
        AfraidWeaponState state = STATES.get(maid.getUUID());
        if (state == null || state.activeUntilTick < 0) return false;
        long gameTime = maid.level().getGameTime();
        // Expired ends are cleared here too, so a query made between ticks never reports a
        // finished period as active.
        if (gameTime >= state.activeUntilTick) {
            state.activeUntilTick = -1;
            return false;
        }
        return true;
    }

    /**
     * 取消加盾状态——同时广播停止动画。
     */
    public static void cancelAfraidWeapon(EntityMaid maid) {
        AfraidWeaponState state = STATES.get(maid.getUUID());
        // A maid without a state entry gets no stop packet.
        if (state == null) return;
        // The cooldown end is left as set, so cancelling does not allow an immediate new trigger.
        state.activeUntilTick = -1;
        NetworkHandler.sendToNearby(maid, new AfraidWeaponPacket(maid.getUUID(), 0));
    }

    // ===== 武器检测 =====

    /**
     * 返回 5 格内、主手持目标武器且在女仆视线内的第一个存活玩家。
     */
    private static Player findPlayerHoldingWeapon(EntityMaid maid) {
        double rangeSq = DETECT_RANGE * DETECT_RANGE;
        // Players are checked in the level's list order and the first match wins. Line of sight is
        // tested only for players already in range and holding a weapon.
        for (Player player : maid.level().players()) {
            if (!player.isAlive()) continue;
            if (maid.distanceToSqr(player) > rangeSq) continue;
            if (!isWeaponExceptDiamondSword(player.getMainHandItem())) continue;
            if (!maid.hasLineOfSight(player)) continue;
            return player;
        }
        return null;
    }

    /**
     * 物品是否属于剑/斧但不是钻石剑。
     */
    private static boolean isWeaponExceptDiamondSword(ItemStack stack) {
        if (stack.isEmpty()) return false;
        // The diamond sword belongs to the swords tag, so it must be rejected before the tag test.
        if (stack.is(Items.DIAMOND_SWORD)) return false;
        return stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES);
    }

    // ===== 内部状态 =====

    private static class AfraidWeaponState {
        /** 加盾结束 tick（-1 = 未加盾） */
        long activeUntilTick = -1;
        /** 冷却结束 tick */
        long cooldownEndTick = -1;
        /** 注视开始 tick（累积计时起始；条件中断则 -1 复位，保证"连续注视 N 秒"） */
        long watchStartTick = -1;
    }
}
