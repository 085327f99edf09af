/*
 * Runs on each server-side maid tick and detects a maid sleeping on or directly beside a
 * WineFoxFurBedBlock. For a tamed maid it adds favorability with a heart particle on a cooldown,
 * and, when mood damage is enabled and the maid's heart stat is below a threshold, it hurts the
 * maid on a second cooldown. Both cooldown end ticks live in a static map keyed by maid UUID. An
 * entry is created the first time the maid is found on such a bed and dropped once the maid is no
 * longer alive. Every 200 game ticks the map is also passed to
 * MaidGlobalCleanup.removeIfMissingAnywhere.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "maid_cute_activity")
public final class MaidWineFoxFurBedHandler {
    /**
     * Keyed only by UUID, so one map serves every level; an entry outlives the maid leaving the
     * bed, and its cooldowns carry over to the next nap.
     */
    private static final Map<UUID, BedSleepState> STATES = new HashMap<>();

    private MaidWineFoxFurBedHandler() {}

    @SubscribeEvent
    public static void onMaidTick(MaidTickEvent event) {
        EntityMaid maid = event.getMaid();
        if (maid.level().isClientSide()) {
            return;
        }
        if (!(maid.level() instanceof ServerLevel level)) {
            return;
        }
        if (!ModConfig.CONFIG.winefoxfurBedSleepEnabled.get()) {
            return;
        }
        UUID maidId = maid.getUUID();
        long gameTime = level.getGameTime();
        // Fires when game time is a multiple of 200, e.g. 0, 200, 400; because it hangs off maid
        // ticks, it runs once for each maid ticking on that game tick.
        if (gameTime % 200 == 0) {
            MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), STATES);
        }
        // A maid that is no longer alive loses its entry, so its cooldowns are discarded.
        if (!maid.isAlive()) {
            STATES.remove(maidId);
            return;
        }

        // Off the bed only the flag is cleared and the cooldowns are kept, so leaving and
        // returning does not reset them.
        if (!isSleepingOnWineFoxFurBed(maid)) {
            BedSleepState state = STATES.get(maidId);
            if (state != null) {
                state.sleepingOnBed = false;
            }
            return;
        }

        // This is the only place entries are created, so a maid that never slept on such a bed has
        // none.
        BedSleepState state = STATES.computeIfAbsent(maidId, k -> new BedSleepState());
        if (!state.sleepingOnBed) {
            state.sleepingOnBed = true;
        }

        // Untamed maids are tracked but get neither favor nor mood damage.
        if (!maid.isTame()) {
            return;
        }

        // Cooldowns start at -1, so the first tick on the bed qualifies. The cooldown is only
        // advanced when a favorability manager exists.
        if (gameTime >= state.favorCooldownEndTick) {
            int favorDelta = ModConfig.CONFIG.winefoxfurBedFavorDelta.get();
            if (maid.getFavorabilityManager() != null) {
                NetworkHandler.sendToNearby(maid, new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));
                maid.getFavorabilityManager().add(favorDelta);
                // Minutes are converted to ticks at 20 per second, e.g. 5 minutes gives 5*20*60 =
                // 6000 ticks. Multiplying by 20L makes the arithmetic long.
                long cooldownTicks = ModConfig.CONFIG.winefoxfurBedFavorCooldownMinutes.get() * 20L * 60L;
                state.favorCooldownEndTick = gameTime + cooldownTicks;
            }
        }

        // If stats are null or heart is at or above the threshold, the cooldown is not advanced,
        // so the condition is checked again on the next tick.
        if (ModConfig.CONFIG.winefoxfurBedMoodDamageEnabled.get() && gameTime >= state.damageCooldownEndTick) {
            MaidStatsHandler.MaidStats stats = MaidStatsHandler.getStats(maid);
            int moodThreshold = ModConfig.CONFIG.winefoxfurBedMoodDamageThreshold.get();
            if (stats != null && stats.heart < moodThreshold) {
                int damage = ModConfig.CONFIG.winefoxfurBedMoodDamageAmount.get();
                maid.hurt(maid.damageSources().generic(), damage);
                maid.setDeltaMovement(0, 0, 0);
                // Seconds are converted to ticks, e.g. 10 seconds gives 200 ticks between hits.
                long intervalTicks = ModConfig.CONFIG.winefoxfurBedMoodDamageIntervalSeconds.get() * 20L;
                state.damageCooldownEndTick = gameTime + intervalTicks;
            }
        }
    }

    /**
     * A sleeping position is required. That block and then its six neighbours are checked, and the
     * first match returns true.
     */
    private static boolean isSleepingOnWineFoxFurBed(EntityMaid maid) {
        if (!maid.isSleeping()) {
            return false;
        }
        Optional<BlockPos> sleepPos = maid.getSleepingPos();
        if (sleepPos.isEmpty()) {
            return false;
        }
        BlockPos pos = sleepPos.get();
        if (isWineFoxFurBedAt(maid, pos)) {
            return true;
        }
        // The sleeping position may sit next to the bed block, so check the adjacent blocks too
        return isWineFoxFurBedAt(maid, pos.above()) ||
                isWineFoxFurBedAt(maid, pos.below()) ||
                isWineFoxFurBedAt(maid, pos.north()) ||
                isWineFoxFurBedAt(maid, pos.south()) ||
                isWineFoxFurBedAt(maid, pos.east()) ||
                isWineFoxFurBedAt(maid, pos.west());
    }

    private static boolean isWineFoxFurBedAt(EntityMaid maid, BlockPos pos) {
        if (pos == null) {
            return false;
        }
        // An unloaded position counts as no bed, so block state is never read there.
        if (!maid.level().isLoaded(pos)) {
            return false;
        }
        BlockState state = maid.level().getBlockState(pos);
        return state.getBlock() instanceof WineFoxFurBedBlock;
    }

    /**
     * A cooldown end of -1 means no cooldown yet, since game time is never negative.
     */
    private static class BedSleepState {
        boolean sleepingOnBed = false;
        long favorCooldownEndTick = -1L;
        long damageCooldownEndTick = -1L;
    }
}
