// Stand-in for Love & Loathe (callresponse)'s com.github.JumDa5he.callresponse.compat.hunger.HungerData (this mod reads it by reflection only).
package com.github.JumDa5he.callresponse.compat.hunger;

import net.minecraft.world.entity.LivingEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** That mod's hunger value (0 to 100) per entity. */
public final class HungerData {
    private static final Map<UUID, Float> HUNGER = new ConcurrentHashMap<>();

    private HungerData() {}

    public static float get(LivingEntity entity) {
        return HUNGER.getOrDefault(entity.getUUID(), 100F);
    }

    public static void set(LivingEntity entity, float value) {
        HUNGER.put(entity.getUUID(), value);
    }
}
