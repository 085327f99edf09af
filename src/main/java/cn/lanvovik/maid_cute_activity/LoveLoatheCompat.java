/*
 * Optional link to the callresponse mod's hunger data. isLoaded checks ModList once and caches the
 * answer, and isActive also needs the config switch to be on. syncedFood looks up, by reflection,
 * a public method named get that takes one parameter accepting the maid, and calls it without a
 * receiver. The numeric result is rounded and clamped to 0 to 100, or -1 is returned.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.lang.reflect.Method;

import net.neoforged.fml.ModList;

/**
 * Compatibility hook for LoveLoathe/CallResponse hunger data.
 */
public final class LoveLoatheCompat {
    public static final String MOD_ID = "callresponse";
    private static final String HUNGER_DATA_CLASS = "com.github.JumDa5he.callresponse.compat.hunger.HungerData";
    /**
     * Null means the mod list has not been checked yet.
     */
    private static Boolean loaded;

    private LoveLoatheCompat() {
    }

    public static boolean isLoaded() {
        if (loaded == null) {
            loaded = ModList.get().isLoaded(MOD_ID);
        }
        return loaded;
    }

    public static boolean isActive() {
        return ModConfig.CONFIG.loveLoatheCompatEnabled.get() && isLoaded();
    }

    /**
     * @return LoveLoathe hunger value in [0, 100], or -1 when unavailable.
     */
    public static int syncedFood(EntityMaid maid) {
        try {
            Class<?> hungerData = Class.forName(HUNGER_DATA_CLASS);
            // getMethods covers public methods, including inherited ones. The first match that
            // returns a Number wins, and other results move on to the next candidate.
            for (Method method : hungerData.getMethods()) {
                if (!"get".equals(method.getName()) || method.getParameterCount() != 1) {
                    continue;
                }
                if (!method.getParameterTypes()[0].isInstance(maid)) {
                    continue;
                }
                Object value = method.invoke(null, maid);
                if (value instanceof Number number) {
                    // Rounds to the nearest whole number and clamps it. Example: 72.6 gives 73,
                    // and 140 gives 100.
                    return Math.clamp(Math.round(number.doubleValue()), 0, 100);
                }
            }
        } catch (ReflectiveOperationException | LinkageError ignored) {
            // A missing class or a failed call reads as unavailable, the same as finding no
            // matching method.
            return -1;
        }
        return -1;
    }
}
