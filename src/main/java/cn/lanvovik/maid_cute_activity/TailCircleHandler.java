/*
 * Decides on each server tick whether a maid shows the tail-circle behavior, and tells nearby
 * clients through CirclewbPacket only when that flag flips. Per-maid TailCircleState, keyed by
 * UUID, holds the damage cooldown set by onLivingDamage, a cake-scan cache refreshed at most every
 * 10 ticks, and the last flag sent. isActive checks config, conflicting expressions, sleep,
 * swimming, the cooldown and favorability before the cake scan, so a maid blocked by any of these
 * is not scanned. A dead maid's entry is dropped at once, and entries for missing maids are swept
 * every 200 ticks.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * 尾巴画圈。女仆身边 ±2 范围内有配置的蛋糕方块时激活，状态变化时同步给附近客户端。
 *
 * 好感联动：已驯服女仆的好感需高于 heartLowThreshold。
 * 中断：受击后 300 tick 内、睡觉或游泳时不激活。
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class TailCircleHandler {

    private static final int DETECT_RANGE = 2;
    private static final int HURT_INTERRUPT_TICKS = 300;
    private static final int SCAN_INTERVAL_TICKS = 10;

    private static final Map<UUID, TailCircleState> STATES = new HashMap<>();

    private TailCircleHandler() {
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        // The entry is created before the alive check, then removed straight away for a dead maid.
        TailCircleState state = STATES.computeIfAbsent(maidId, k -> new TailCircleState());
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        boolean active = isActive(maid, state, gameTime);
        // lastSyncedActive starts false, so no packet is sent until the first activation; after
        // that, one packet is sent per change rather than one per tick.
        if (active != state.lastSyncedActive) {
            state.lastSyncedActive = active;
            NetworkHandler.sendToNearby(maid, new CirclewbPacket(maidId, active));
        }

        // 低频清理：每 200 tick 清理已不存在的女仆状态
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }
    }

    /**
     * 受击后一段时间内不激活。
     */
    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        // Creates the entry if needed. 300 ticks is 15 seconds at 20 ticks per second, counted
        // from the latest hit.
        STATES.computeIfAbsent(maid.getUUID(), k -> new TailCircleState()).hurtInterruptUntilTick
                = maid.level().getGameTime() + HURT_INTERRUPT_TICKS;
    }

    private static boolean isActive(EntityMaid maid, TailCircleState state, long gameTime) {
        if (!ModConfig.CONFIG.tailCircleEnabled.get()) return false;
        // 与更多表情 / 害怕武器冲突：激活时压制本功能
        if (MoreExpressionHandler.isMoreExpressionActive(maid)) return false;
        if (AfraidWeaponHandler.isAfraidWeaponActive(maid)) return false;

        if (maid.isSleeping()) return false;
        if (maid.isSwimming()) return false;
        // The initial -1 never blocks.
        if (gameTime < state.hurtInterruptUntilTick) return false;

        // 好感阈值
        if (!canMaidTailCircle(maid)) return false;

        // 蛋糕扫描（带缓存）
        if (gameTime >= state.nextCakeScanTick) {
            state.nextCakeScanTick = gameTime + SCAN_INTERVAL_TICKS;
            state.cakeInRange = hasCakeInRange(maid);
        }
        return state.cakeInRange;
    }

    private static boolean canMaidTailCircle(EntityMaid maid) {
        // Untamed maids skip the favorability check.
        if (!maid.isTame()) return true;
        return getMaidHeart(maid) > ModConfig.CONFIG.heartLowThreshold.get();
    }

    private static int getMaidHeart(EntityMaid maid) {
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats != null) return stats.heart;
        // Maids without recorded stats are treated as having 50.
        return 50;
    }

    /**
     * Checks the 5x5x5 cube around the maid's block, 125 positions with both ends inclusive, and
     * stops at the first match.
     */
    private static boolean hasCakeInRange(EntityMaid maid) {
        Block targetBlock = getConfigCakeBlock();
        if (targetBlock == null) return false;
        BlockPos center = maid.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(
                center.getX() - DETECT_RANGE, center.getY() - DETECT_RANGE, center.getZ() - DETECT_RANGE,
                center.getX() + DETECT_RANGE, center.getY() + DETECT_RANGE, center.getZ() + DETECT_RANGE)) {
            BlockState state = maid.level().getBlockState(pos);
            if (state.is(targetBlock)) return true;
        }
        return false;
    }

    private static Block getConfigCakeBlock() {
        String blockId = ModConfig.CONFIG.tailCircleCakeBlock.get();
        // A null, unparsable or unregistered id falls back to vanilla cake.
        ResourceLocation loc = blockId == null ? null : ResourceLocation.tryParse(blockId);
        if (loc == null) return Blocks.CAKE;
        // BLOCK is a defaulted registry: an unknown id gives air, not null.
        Block block = BuiltInRegistries.BLOCK.containsKey(loc) ? BuiltInRegistries.BLOCK.get(loc) : null;
        return block != null ? block : Blocks.CAKE;
    }

    private static class TailCircleState {
        /**
         * Game tick until which activation is suppressed.
         */
        long hurtInterruptUntilTick = -1;
        /**
         * Game tick at or after which the next cake scan runs.
         */
        long nextCakeScanTick = -1;
        boolean cakeInRange = false;
        boolean lastSyncedActive = false;
    }
}
