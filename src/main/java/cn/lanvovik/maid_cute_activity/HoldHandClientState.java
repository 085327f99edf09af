/*
 * Records on the client which maid entity ids are in the hold-hand state. Writers toggle an id in
 * or out, and readers ask about one id or whether any id is set at all. A cleanup pass removes ids
 * whose entity is missing or dead in the given level. The backing HashSet is unsynchronized, so
 * all access has to stay on one thread.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

/**
 * 客户端侧：当前处于牵手状态的女仆实体 ID 集合（由 HoldHandStatePacket 写入）。
 */
public final class HoldHandClientState {
    /**
     * Keys are entity network ids, which only mean something within the client's current level;
     * clearAll empties the set when none of them should carry over.
     */
    private static final Set<Integer> ACTIVE = new HashSet<>();

    private HoldHandClientState() {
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
     * 是否存在至少一个牵手中的女仆（牵手期间禁止疾跑）。
     */
    public static boolean hasAny() {
        return !ACTIVE.isEmpty();
    }

    /**
     * 清除给定世界中已不存在的实体ID，避免长期积累。
     */
    public static void retainExisting(ClientLevel level) {
        ACTIVE.removeIf(id -> {
            final Entity e = level.getEntity(id);
            return e == null || !e.isAlive();
        });
    }

    public static void clearAll() {
        ACTIVE.clear();
    }
}
