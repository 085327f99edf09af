// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.AnimationBuilder (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder;

import java.util.ArrayList;
import java.util.List;

/** Ordered list of (clip name, loop type) a controller should play. */
public class AnimationBuilder {
    public record RawAnimation(String animationName, ILoopType loopType) {
    }

    private final List<RawAnimation> rawAnimationList = new ArrayList<>();

    public AnimationBuilder addAnimation(String animationName, ILoopType loopType) {
        rawAnimationList.add(new RawAnimation(animationName, loopType));
        return this;
    }

    public List<RawAnimation> getRawAnimationList() {
        return rawAnimationList;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AnimationBuilder other && rawAnimationList.equals(other.rawAnimationList);
    }

    @Override
    public int hashCode() {
        return rawAnimationList.hashCode();
    }
}
