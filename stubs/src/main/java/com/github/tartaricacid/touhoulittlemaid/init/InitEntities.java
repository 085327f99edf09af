// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.init.InitEntities (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.init;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** TLM memory types this mod refers to. */
public class InitEntities {
    private static final MemoryModuleType<PositionTracker> TARGET_POS_TYPE = new MemoryModuleType<>(Optional.empty());

    /** The block a maid's current task walks to (e.g. her bed). */
    public static final Supplier<MemoryModuleType<PositionTracker>> TARGET_POS = () -> TARGET_POS_TYPE;
}
