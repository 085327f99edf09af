// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.api.ILittleMaid (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.api;

import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

/** An add-on entry point found through @LittleMaidExtension; each hook does nothing by default. */
public interface ILittleMaid {
    default void bindMaidBauble(BaubleManager manager) {
    }
}
