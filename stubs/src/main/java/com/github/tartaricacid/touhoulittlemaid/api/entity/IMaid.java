// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.entity.IMaid (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.api.entity;

import net.minecraft.world.entity.Mob;

/** A maid-like entity the animation code can drive. */
public interface IMaid {
    Mob asEntity();

    String getModelId();
}
