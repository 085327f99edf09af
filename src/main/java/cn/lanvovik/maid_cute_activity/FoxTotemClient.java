/*
 * Client-side set of the entity ids currently in fox form; onFoxFormState adds or removes an id
 * and isFoxForm reads the set, which is concurrent so different threads can use it.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class FoxTotemClient {

    private static final Set<Integer> FOX_FORM_ENTITIES = ConcurrentHashMap.newKeySet();

    private FoxTotemClient() {
    }

    public static void onFoxFormState(int entityId, boolean foxForm) {
        if (foxForm) {
            FOX_FORM_ENTITIES.add(entityId);
        } else {
            FOX_FORM_ENTITIES.remove(entityId);
        }
    }

    public static boolean isFoxForm(int entityId) {
        return FOX_FORM_ENTITIES.contains(entityId);
    }
}
