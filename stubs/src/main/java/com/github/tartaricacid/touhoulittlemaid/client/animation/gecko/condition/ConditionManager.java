// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.condition.ConditionManager (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.condition;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** Conditional use clips per animation file location. */
public class ConditionManager {
    private static final Map<ResourceLocation, ConditionalUse> USE_MAINHAND = new HashMap<>();

    public static ConditionalUse getUseMainhand(ResourceLocation animationFile) {
        return USE_MAINHAND.get(animationFile);
    }
}
