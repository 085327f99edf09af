// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.favorability.FavorabilityManager (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.favorability;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.HashMap;
import java.util.Map;

/** A maid's favorability points, its level (0-3 by point thresholds) and per-type cooldowns. */
public class FavorabilityManager {
    /** Points needed for levels 1, 2, 3. */
    public static final int[] LEVEL_POINTS = {64, 192, 384};

    private EntityMaid maid;
    private int favorability;
    private final Map<String, Long> cooldownEnd = new HashMap<>();

    public FavorabilityManager(EntityMaid maid) {
        this.maid = maid;
    }

    public int getFavorability() {
        return favorability;
    }

    public void setFavorability(int favorability) {
        this.favorability = Math.max(0, favorability);
    }

    public int getLevel() {
        int level = 0;
        for (int threshold : LEVEL_POINTS) {
            if (favorability >= threshold) {
                level++;
            }
        }
        return level;
    }

    public void add(int points) {
        setFavorability(favorability + points);
    }

    public void reduce(int points) {
        setFavorability(favorability - points);
    }

    /** True when the type's cooldown is over. */
    public boolean canAdd(String typeName) {
        Long end = cooldownEnd.get(typeName);
        return end == null || maid.level().getGameTime() >= end;
    }

    public void apply(Type type) {
        addPoint(type, type.getPoint());
    }

    public void apply(Type type, int point) {
        addPoint(type, point);
    }

    /** The two apply overloads are separate entry points (the mod hooks each one); both add here. */
    private void addPoint(Type type, int point) {
        if (!canAdd(type.getTypeName())) {
            return;
        }
        add(point);
        cooldownEnd.put(type.getTypeName(), maid.level().getGameTime() + type.getCooldown());
    }
}
