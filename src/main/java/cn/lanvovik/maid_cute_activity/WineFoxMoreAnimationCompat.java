/*
 * Keeps two pieces of shared client state for the moreanimation compatibility: whether that mod is
 * loaded and switched on in config, and a concurrent set of maid UUIDs flagged as suppressed.
 * WineFoxMoreAnimationCompatClient writes the set every maid tick through setSuppressed, and
 * isSuppressed reads it.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.fml.ModList;

public final class WineFoxMoreAnimationCompat {
    public static final String MORE_ANIMATION_MOD_ID = "moreanimation";

    /**
     * A concurrent key set, so readers and the tick writer need no extra locking; null UUIDs never
     * reach it because both accessors return early on null.
     */
    private static final Set<UUID> SUPPRESSED = ConcurrentHashMap.newKeySet();
    /**
     * Boxed so that null means the mod list has not been asked yet; isLoaded fills it on first use
     * and reuses it afterwards.
     */
    private static Boolean loaded;

    private WineFoxMoreAnimationCompat() {
    }

    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = ModList.get().isLoaded(MORE_ANIMATION_MOD_ID);
        }
        return loaded;
    }

    public static boolean isEnabled() {
        // Short-circuits, so the config value is only read when the mod is present.
        return isLoaded() && ModConfig.CONFIG.winefoxMoreAnimationCompatEnabled.get();
    }

    public static boolean isCustomAnimationActive(EntityMaid maid) {
        return maid != null && AnimBookData.isCustomAnimation(maid.animationId);
    }

    public static boolean isSuppressed(UUID maidUuid) {
        return maidUuid != null && SUPPRESSED.contains(maidUuid);
    }

    public static void setSuppressed(UUID maidUuid, boolean suppressed) {
        if (maidUuid == null) {
            return;
        }
        if (suppressed) {
            SUPPRESSED.add(maidUuid);
        } else {
            SUPPRESSED.remove(maidUuid);
        }
    }
}
