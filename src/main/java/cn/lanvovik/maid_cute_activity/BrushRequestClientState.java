/*
 * Holds the client's set of maid entity IDs that are in a brush request. setActive adds or removes
 * an ID, isActive is read by BrushRequestClientEvents, and retainExisting or clearAll prune the
 * set.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

/**
 * 客户端侧：女仆是否处于“梳理毛发请求(brush request)”状态。
 *
 * <p>用于客户端交互拦截。
 */
public final class BrushRequestClientState {
    private static final Set<Integer> ACTIVE = new HashSet<>();

    private BrushRequestClientState() {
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

    /**
     * 清除当前世界中已不存在的实体ID，避免长期积累。
     */
    public static void retainExisting() {
        final Minecraft mc = Minecraft.getInstance();
        // With no level loaded, every stored ID is stale, so the whole set is emptied.
        if (mc.level == null) {
            ACTIVE.clear();
            return;
        }

        // Drops IDs whose entity is not present in the current client level or is no longer alive.
        ACTIVE.removeIf(id -> {
            final Entity e = mc.level.getEntity(id);
            return e == null || !e.isAlive();
        });
    }

    public static void clearAll() {
        ACTIVE.clear();
    }
}
