// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationState (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.client.animation.gecko;

import com.github.tartaricacid.touhoulittlemaid.api.entity.IMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.ILoopType;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;

import java.util.function.BiPredicate;

/** A main-controller state: clip name, loop type, priority (lower is tried first) and when it applies. */
public class AnimationState {
    private final String animationName;
    private final ILoopType loopType;
    private final int priority;
    private final BiPredicate<IMaid, AnimationEvent<?>> predicate;

    public AnimationState(String animationName, ILoopType loopType, int priority, BiPredicate<IMaid, AnimationEvent<?>> predicate) {
        this.animationName = animationName;
        this.loopType = loopType;
        this.priority = priority;
        this.predicate = predicate;
    }

    public String getAnimationName() {
        return animationName;
    }

    public ILoopType getLoopType() {
        return loopType;
    }

    public int getPriority() {
        return priority;
    }

    public BiPredicate<IMaid, AnimationEvent<?>> getPredicate() {
        return predicate;
    }
}
