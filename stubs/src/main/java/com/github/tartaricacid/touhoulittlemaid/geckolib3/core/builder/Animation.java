// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder;

import java.util.ArrayList;
import java.util.List;

/** One clip of an animation file: name, loop type, length in ticks and the names of the bones it animates. */
public class Animation {
    public String animationName;
    public double animationLength;
    public ILoopType loop = ILoopType.EDefaultLoopTypes.PLAY_ONCE;
    public final List<String> boneNames = new ArrayList<>();

    @Override
    public String toString() {
        return "Animation[" + animationName + ", " + loop + ", " + animationLength + " ticks]";
    }
}
