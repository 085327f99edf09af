package cn.lanvovik.maid_cute_activity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

/**
 * 陪伴/陪你睡间隔管理
 * <p>
 * 同一女仆成功触发陪伴/陪你睡后，记录间隔结束 tick。
 * 在间隔时间内，陪伴/陪你睡将不再触发（两者共享同一间隔）。
 * <p>
 * 间隔通过配置项
 * {@code companionSleepWithYouIntervalSeconds} 调整。
 */
public final class CompanionSleepInterval {

    /**
     * 记录每个女仆的间隔结束 tick
     */
    private static final Map<UUID, Long> INTERVAL_END_TICK = new HashMap<>();

    private CompanionSleepInterval() {
    }

    /**
     * 记录一次陪伴/陪你睡触发，开始间隔计时。
     *
     * @param maidId          女仆 UUID
     * @param gameTime        当前游戏 tick
     * @param intervalSeconds 间隔秒数
     */
    public static void recordTrigger(UUID maidId, long gameTime, int intervalSeconds) {
        // Zero or negative seconds records nothing, so no interval applies, and any earlier entry
        // is left in place.
        if (intervalSeconds <= 0) return;
        // Replaces any earlier end tick. For example, a trigger at tick 1000 with 30 seconds ends
        // the interval at tick 1600.
        INTERVAL_END_TICK.put(maidId, gameTime + intervalSeconds * 20L);
    }

    /**
     * 检查该女仆是否仍在陪伴/陪你睡的间隔中（不可触发新的）。
     *
     * @param maidId   女仆 UUID
     * @param gameTime 当前游戏 tick
     * @return true 表示距离上次触发尚未满 intervalSeconds 秒
     */
    public static boolean isInInterval(UUID maidId, long gameTime) {
        Long endTick = INTERVAL_END_TICK.get(maidId);
        if (endTick == null) return false;
        // Expired entries are removed lazily here, on the first check at or after the end tick.
        if (gameTime >= endTick) {
            INTERVAL_END_TICK.remove(maidId);
            return false;
        }
        return true;
    }

    /**
     * 清理指定女仆的间隔记录。
     */
    public static void cleanup(UUID maidId) {
        INTERVAL_END_TICK.remove(maidId);
    }

    /**
     * 清理已卸载的女仆间隔记录。
     */
    public static void cleanupStale(ServerLevel level) {
        // Uses the same server-wide prune as the companion states.
        MaidGlobalCleanup.removeIfMissingAnywhere(level.getServer(), INTERVAL_END_TICK);
    }
}
