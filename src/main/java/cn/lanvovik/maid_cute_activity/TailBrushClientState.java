/*
 * Client-side set of maid entity ids in the tail-brush state, toggled by setActive and read by
 * isActive. Unlike HoldHandClientState it has no cleanup, so an id stays in the set until it is
 * set inactive.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.HashSet;
import java.util.Set;

/**
 * 客户端侧：当前处于梳尾巴状态的女仆实体 ID 集合（由 TailBrushStatePacket 写入）。
 */
public final class TailBrushClientState {
    private static final Set<Integer> ACTIVE = new HashSet<>();

    private TailBrushClientState() {
    }

    public static void setActive(int maidEntityId, boolean active) {
        if (active) {
            ACTIVE.add(maidEntityId);
        } else {
            ACTIVE.remove(maidEntityId);
        }
    }

    public static boolean isActive(int maidEntityId) {
        return ACTIVE.contains(maidEntityId);
    }
}
