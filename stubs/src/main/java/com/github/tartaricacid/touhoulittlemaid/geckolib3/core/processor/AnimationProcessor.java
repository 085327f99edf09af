// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor.AnimationProcessor (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.AnimatableEntity;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.controller.AnimationController;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.keyframe.BoneAnimationQueue;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.snapshot.BoneTopLevelSnapshot;

import java.util.ArrayList;
import java.util.List;

/** Runs every controller of one animatable and writes the bone poses they hold into the bones. */
public class AnimationProcessor {
    private AnimatableEntity animatable;
    private final List<IBone> modelRendererList = new ArrayList<>();

    public AnimationProcessor(AnimatableEntity<?> animatable) {
        this.animatable = animatable;
    }

    public void registerModelRenderer(IBone bone) {
        modelRendererList.add(bone);
    }

    public void clearModelRendererList() {
        modelRendererList.clear();
    }

    @SuppressWarnings("unchecked")
    public void tickAnimation(double animationTick) {
        List<AnimationController<?>> controllers = animatable.getAnimationControllers();
        for (AnimationController<?> controller : controllers) {
            controller.process(animationTick, modelRendererList);
            for (BoneAnimationQueue queue : controller.getBoneAnimationQueues()) {
                queue.updateSnapshot();
                BoneTopLevelSnapshot snapshot = queue.topLevelSnapshot;
                snapshot.commit();
            }
        }
    }
}
