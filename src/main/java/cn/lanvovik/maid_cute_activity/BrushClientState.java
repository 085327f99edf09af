package cn.lanvovik.maid_cute_activity;

import java.util.HashSet;
import java.util.Set;

/**
 * 客户端本地记录的、当前处于梳毛状态的女仆实体 ID 集合。
 *
 * <p>客户端 tick / 鼠标输入处理时据此判定"目前是否有任何女仆处于梳毛状态、某个特定女仆是否处于梳毛状态"。
 */
public final class BrushClientState {

    private static final Set<Integer> ACTIVE = new HashSet<>();

    private BrushClientState() {
    }

    /**
     * 更新某个女仆的梳毛活跃状态。
     *
     * @param entityId 女仆实体 ID
     * @param active   {@code true} 表示该女仆当前处于梳毛状态，
     *                 {@code false} 表示梳毛已结束
     */
    public static void setActive(int entityId, boolean active) {
        if (active) {
            // Adding an id that is already present changes nothing.
            ACTIVE.add(entityId);
        } else {
            // Ending a session also drops the bone cache, so a later session captures bones
            // afresh.
            ACTIVE.remove(entityId);
            // 梳毛结束后清理本地骨骼缓存
            BrushBoneCache.clear(entityId);
        }
    }

    /**
     * 判断某个女仆当前是否处于梳毛状态。
     */
    public static boolean isActive(int entityId) {
        return ACTIVE.contains(entityId);
    }

    /**
     * 是否存在至少一个活跃女仆。
     */
    public static boolean hasAny() {
        return !ACTIVE.isEmpty();
    }
}
