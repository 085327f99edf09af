// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.init.InitAttribute (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.init;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

/** TLM attributes this mod refers to. */
public class InitAttribute {
    /** A maid's hunger (food level 0-20). */
    public static final Holder<Attribute> MAID_HUNGER =
            Holder.direct(new Attribute("attribute.name.touhou_little_maid.maid_hunger", 20, 0, 20));
}
