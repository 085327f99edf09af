// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.AnimatableEntity;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.controller.AnimationController;

/** What a controller's predicate is asked with: the animatable, the controller and the animation tick. */
public class AnimationEvent<T extends AnimatableEntity<?>> {
    private final T animatable;
    private final AnimationController<T> controller;
    private final double animationTick;

    public AnimationEvent(T animatable, AnimationController<T> controller, double animationTick) {
        this.animatable = animatable;
        this.controller = controller;
        this.animationTick = animationTick;
    }

    public T getAnimatableEntity() {
        return animatable;
    }

    public AnimationController<T> getController() {
        return controller;
    }
}
