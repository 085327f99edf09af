/*
 * Runs on each server-side maid tick. If the feature is on, the maid is awake, not in a
 * more-expression or afraid-weapon state, and not within 15 seconds of taking damage, it checks
 * for the configured cake block. An untamed maid always qualifies; a tamed one needs heart above
 * the configured low threshold. The cube two blocks out from the maid is scanned every 10 ticks,
 * and the result is cached. While a cake is found, a heart particle packet goes to nearby players
 * every 10 ticks, and one of seven cake sounds plays at the configured interval. The damage
 * handler and the tick handler share per-UUID timers in STATES.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * 爱心蛋糕粒子
 *
 * 规则：
 * 1. 女仆两格内存在配置的蛋糕方块
 * 2. 女仆身上出现爱心
 * 3. 女仆发出蛋糕声音
 */
@EventBusSubscriber(modid = "maid_cute_activity")
public final class LoveCakeHandler {
    /**
     * Radius 2 in each axis scans a 5×5×5 cube, which is 125 block positions.
     */
    private static final int DETECT_RANGE = 2;
    /**
     * 300 ticks is 15 seconds at 20 ticks per second.
     */
    private static final int HURT_INTERRUPT_TICKS = 60 * 5;
    private static final int SCAN_INTERVAL_TICKS = 10; // 10/20 = 0.5s
    private static final int HEART_PARTICLE_INTERVAL_TICKS = 10; // 0.5s
    private static final Random RANDOM = new Random();
    /**
     * Each sound has an equal chance. The array size drives the random index below, so adding a
     * sound needs no other change.
     */
    private static final DeferredHolder<net.minecraft.sounds.SoundEvent, net.minecraft.sounds.SoundEvent>[] CAKE_SOUNDS = new DeferredHolder[]{
            ModSounds.MAID_CAKE1,
            ModSounds.MAID_CAKE2,
            ModSounds.MAID_CAKE3,
            ModSounds.MAID_CAKE4,
            ModSounds.MAID_CAKE5,
            ModSounds.MAID_CAKE6,
            ModSounds.MAID_CAKE7
    };

    private static final Map<UUID, LoveCakeState> STATES = new HashMap<>();

    private LoveCakeHandler() {
    }

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) return;

        ServerLevel level = (ServerLevel) maid.level();
        long gameTime = level.getGameTime();
        UUID maidId = maid.getUUID();

        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        // Runs before the config check, so pruning continues while the feature is disabled.
        if (gameTime % 200L == 0L) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }

        if (!ModConfig.CONFIG.loveCakeEnabled.get()) return;
        if (MoreExpressionHandler.isMoreExpressionActive(maid)) return;
        if (AfraidWeaponHandler.isAfraidWeaponActive(maid)) return;
        if (maid.isSleeping()) return;

        LoveCakeState state = STATES.computeIfAbsent(maidId, k -> new LoveCakeState());
        // Example: a maid damaged at tick 1000 shows no hearts or sounds until tick 1300.
        if (gameTime < state.hurtInterruptUntilTick) return;
        if (!canMaidLoveCake(maid)) return;

        // The timers start at -1, so the first qualifying tick scans at once. Between scans the
        // cached result is used, so hearts can continue for up to 10 ticks after a cake is
        // removed.
        if (gameTime >= state.nextCakeScanTick) {
            state.nextCakeScanTick = gameTime + SCAN_INTERVAL_TICKS;
            state.cakeInRange = hasCakeInRange(maid);
        }

        if (!state.cakeInRange) return;

        if (gameTime >= state.nextHeartParticleTick) {
            state.nextHeartParticleTick = gameTime + HEART_PARTICLE_INTERVAL_TICKS;
            NetworkHandler.sendToNearby(maid, new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));
        }

        if (gameTime >= state.nextSoundTick) {
            // Seconds are converted to ticks. Example: 30 seconds gives 600 ticks. A value of 0
            // leaves nextSoundTick at the current tick, so a sound plays on every qualifying tick.
            int intervalTicks = ModConfig.CONFIG.loveCakeSoundIntervalSeconds.get() * 20;
            state.nextSoundTick = gameTime + intervalTicks;
            maid.playSound(CAKE_SOUNDS[RANDOM.nextInt(CAKE_SOUNDS.length)].get(), 1.0F, 1.0F);
        }
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof EntityMaid maid)) return;
        if (maid.level().isClientSide()) return;
        
        // computeIfAbsent lets a hit be remembered even before the maid's first qualifying tick.
        LoveCakeState state = STATES.computeIfAbsent(maid.getUUID(), k -> new LoveCakeState());
        // Every hit restarts the window from the latest hit rather than extending the earlier
        // deadline.
        state.hurtInterruptUntilTick = maid.level().getGameTime() + HURT_INTERRUPT_TICKS;
    }

    private static boolean canMaidLoveCake(EntityMaid maid) {
        if (!maid.isTame()) return true;
        // The comparison is strict. Example: with a threshold of 30, heart 30 is refused. A maid
        // with no stats counts as 50.
        return getMaidHeart(maid) > ModConfig.CONFIG.heartLowThreshold.get();
    }

    private static int getMaidHeart(EntityMaid maid) {
        MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
        if (stats != null) return stats.heart;
        return 50;
    }

    private static boolean hasCakeInRange(EntityMaid maid) {
        Block targetBlock = getConfigCakeBlock();
        if (targetBlock == null) return false;

        BlockPos center = maid.blockPosition();
        // Bounds are inclusive on both ends. The position object may be reused between iterations,
        // so it is only read inside the loop.
        for (BlockPos pos : BlockPos.betweenClosed(
                center.getX() - DETECT_RANGE, center.getY() - DETECT_RANGE, center.getZ() - DETECT_RANGE,
                center.getX() + DETECT_RANGE, center.getY() + DETECT_RANGE, center.getZ() + DETECT_RANGE
        )) {
            BlockState state = maid.level().getBlockState(pos);
            // Stops at the first matching block.
            if (state.is(targetBlock)) return true;
        }
        return false;
    }

    private static Block getConfigCakeBlock() {
        String blockId = ModConfig.CONFIG.loveCakeCakeBlock.get();
        // A null, unparsable or unregistered id falls back to the vanilla cake.
        ResourceLocation loc = blockId == null ? null : ResourceLocation.tryParse(blockId);
        if (loc == null) return Blocks.CAKE;
        // BLOCK is a defaulted registry: an unknown id gives air, not null.
        Block block = BuiltInRegistries.BLOCK.containsKey(loc) ? BuiltInRegistries.BLOCK.get(loc) : null;
        return block != null ? block : Blocks.CAKE;
    }

    /**
     * All timers start at -1, so every gameTime >= check passes on the first tick.
     */
    private static class LoveCakeState {
        long hurtInterruptUntilTick = -1L;
        long nextCakeScanTick = -1L;
        boolean cakeInRange = false;
        long nextHeartParticleTick = -1L;
        long nextSoundTick = -1L;
    }
}
