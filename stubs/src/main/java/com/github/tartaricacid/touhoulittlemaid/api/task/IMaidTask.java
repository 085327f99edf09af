// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.task.IMaidTask (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.api.task;

import net.minecraft.resources.ResourceLocation;

/** A maid work mode, known by its uid. */
public interface IMaidTask {
    ResourceLocation getUid();
}
