/*
 * Spawns fur items near a maid, limited per maid to 3 drops in each 24000-tick window. Tail and
 * brush drops keep separate window maps, so each source has its own limit. Brush drops first pass
 * a 30% roll, then the same window check. The item is placed on a random ring around the maid,
 * avoiding her own block when possible.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * WineFoxFur 生成帮助类。
 * <p>
 * - 尾巴互动：每 24000 tick 内最多生成 3 次
 * - 用刷子刷女仆：
 *   · 生成概率 30%
 *   · 与尾巴互动使用独立窗口，每 24000 tick 内最多生成 3 次
 */
public final class WineFoxFurDropHelper {
    private WineFoxFurDropHelper() {}

    private static final long WINDOW_TICKS = 24000L;
    private static final int MAX_DROPS_PER_WINDOW = 3;
    private static final double BRUSH_DROP_CHANCE = 0.3;

    /**
     * Two separate maps keep the tail and brush limits independent: three tail drops do not block
     * brush drops. Entries are never removed here.
     */
    private static final Map<UUID, Window> TAIL_WINDOWS = new HashMap<>();
    private static final Map<UUID, Window> BRUSH_WINDOWS = new HashMap<>();

    /**
     * 尝试生成 WineFoxFur。
     *
     * @param maid 女仆
     * @return true 如果成功生成
     */
    public static boolean tryDropTail(EntityMaid maid) {
        return tryDrop(maid, TAIL_WINDOWS);
    }

    public static void tryDropBrush(EntityMaid maid) {
        // nextDouble() >= 0.3 skips the drop, so 30% of brush calls reach the window check;
        // whether a drop happened is discarded.
        if (maid.getRandom().nextDouble() >= BRUSH_DROP_CHANCE) return;
        tryDrop(maid, BRUSH_WINDOWS);
    }

    /**
     * 尝试生成 WineFoxFur（每个 24000 tick 窗口内最多 3 次）。
     *
     * @param maid 女仆
     * @return true 如果成功生成
     */
    private static boolean tryDrop(EntityMaid maid, Map<UUID, Window> windows) {
        // Returns false on the client or for a null maid before any window entry is created.
        if (maid == null || !(maid.level() instanceof ServerLevel serverLevel)) return false;
        long now = serverLevel.getGameTime();
        Window window = windows.computeIfAbsent(maid.getUUID(), k -> new Window());

        // 计数窗口：每 24000 tick 重置一次
        if (window.startTick < 0 || now - window.startTick >= WINDOW_TICKS) {
            window.startTick = now;
            window.count = 0;
        }
        // The count only rises on a real drop, so the fourth attempt in a window fails until the
        // window resets.
        if (window.count >= MAX_DROPS_PER_WINDOW) return false;

        dropOutsideMaidBlock(maid, new ItemStack(ModItems.WINE_FOX_FUR.get()));
        window.count++;
        return true;
    }

    /**
     * 在女仆附近生成物品（不生成在女仆自身方块）。
     */
    private static void dropOutsideMaidBlock(EntityMaid maid, ItemStack stack) {
        ServerLevel level = (ServerLevel) maid.level();
        RandomSource random = maid.getRandom();
        BlockPos maidPos = maid.blockPosition();

        double x = maid.getX();
        double z = maid.getZ();
        // Makes up to 8 tries at a random angle and a distance of 0.8 to 1.5 blocks, taking the
        // first point outside the maid's block.
        for (int attempt = 0; attempt < 8; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            double dist = 0.8 + random.nextDouble() * 0.7;
            double candX = maid.getX() + Math.cos(angle) * dist;
            double candZ = maid.getZ() + Math.sin(angle) * dist;
            if (!BlockPos.containing(candX, maid.getY() + 0.1, candZ).equals(maidPos)) {
                x = candX;
                z = candZ;
                break;
            }
        }
        // 如果都落在女仆方块，兜底放在侧边
        if (new BlockPos((int) Math.floor(x), maidPos.getY(), (int) Math.floor(z)).equals(maidPos)) {
            x = maid.getX() + (random.nextBoolean() ? 1.2 : -1.2);
            z = maid.getZ() + (random.nextBoolean() ? 1.2 : -1.2);
        }

        // The item spawns 0.7 above the maid's feet with no motion and becomes pickable after 10
        // ticks.
        ItemEntity item = new ItemEntity(level, x, maid.getY() + 0.7, z, stack);
        item.setDeltaMovement(Vec3.ZERO);
        item.setPickUpDelay(10);
        level.addFreshEntity(item);
    }

    private static final class Window {
        long startTick = -1L;
        int count = 0;
    }
}
