// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.entity.ai.edible.MaidEdibleBlockAction (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.entity.ai.edible;

/** What a maid does at an edible block: eat from it as allowed, or try to steal a bite. */
public enum MaidEdibleBlockAction {
    EAT,
    TRY_STEAL
}
