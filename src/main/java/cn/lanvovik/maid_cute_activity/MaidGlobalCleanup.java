/*
 * Removes UUID keys from maps and sets when no entity with that UUID is loaded in any server
 * level. Both pruning methods edit the collection in place and use one lookup that scans the
 * levels and stops at the first match. A null server leaves the collection unchanged instead of
 * emptying it.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

public final class MaidGlobalCleanup {
    private MaidGlobalCleanup() {}

    public static boolean isEntityLoadedAnywhere(MinecraftServer server, UUID uuid) {
        if (server == null) return false;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.getEntity(uuid) != null) return true;
        }
        return false;
    }

    public static <V> void removeIfMissingAnywhere(MinecraftServer server, Map<UUID, V> map) {
        if (server == null) return;
        // The level scan runs once per entry, so the cost grows with the map size times the number
        // of levels.
        map.entrySet().removeIf(e -> !isEntityLoadedAnywhere(server, e.getKey()));
    }

    public static void removeKeyIfMissingAnywhere(MinecraftServer server, Set<UUID> keys) {
        if (server == null) return;
        keys.removeIf(uuid -> !isEntityLoadedAnywhere(server, uuid));
    }
}
