// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor.AnimationProcessor (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.AnimatableEntity;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.controller.AnimationController;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.keyframe.BoneAnimationQueue;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.snapshot.BoneTopLevelSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Puts every bone back to its rest pose, then runs every controller of one animatable and writes the bone poses they hold into the bones. */
public class AnimationProcessor {
    private AnimatableEntity animatable;
    private final List<IBone> modelRendererList = new ArrayList<>();
    /** Each bone's pose as registered (its rest pose): rotation, position, scale. */
    private final Map<IBone, float[]> initialSnapshots = new HashMap<>();

    public AnimationProcessor(AnimatableEntity<?> animatable) {
        this.animatable = animatable;
    }

    public void registerModelRenderer(IBone bone) {
        modelRendererList.add(bone);
        initialSnapshots.put(bone, new float[]{bone.getRotationX(), bone.getRotationY(), bone.getRotationZ(),
                bone.getPositionX(), bone.getPositionY(), bone.getPositionZ(), bone.getScaleX(), bone.getScaleY(), bone.getScaleZ()});
    }

    public void clearModelRendererList() {
        modelRendererList.clear();
        initialSnapshots.clear();
    }

    @SuppressWarnings("unchecked")
    public void tickAnimation(double animationTick) {
        for (IBone bone : modelRendererList) {
            float[] rest = initialSnapshots.get(bone);
            bone.setRotation(rest[0], rest[1], rest[2]);
            bone.setPosition(rest[3], rest[4], rest[5]);
            bone.setScale(rest[6], rest[7], rest[8]);
        }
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
