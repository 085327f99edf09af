/*
 * Keeps a concurrent set of entity ids whose bow-scale flag is on; onBowScaleState adds or removes
 * an id, and isBowScaled tells whether it is present.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class MaidBellClient {
    private static final Set<Integer> BOW_SCALED_ENTITIES = ConcurrentHashMap.newKeySet();

    private MaidBellClient() {
    }

    public static void onBowScaleState(int entityId, boolean bowScaled) {
        if (bowScaled) {
            BOW_SCALED_ENTITIES.add(entityId);
        } else {
            BOW_SCALED_ENTITIES.remove(entityId);
        }
    }

    public static boolean isBowScaled(int entityId) {
        return BOW_SCALED_ENTITIES.contains(entityId);
    }
}
