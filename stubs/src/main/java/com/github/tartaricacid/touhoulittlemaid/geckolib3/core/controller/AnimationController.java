// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.controller.AnimationController (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core.controller;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.AnimatableEntity;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.PlayState;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.Animation;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.builder.AnimationBuilder;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.event.predicate.AnimationEvent;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.keyframe.BoneAnimationQueue;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor.IBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.file.AnimationFile;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.resource.GeckoLibCache;

import java.util.ArrayList;
import java.util.List;

/** A named animation slot: asks its predicate each tick and holds the clip it was told to play. */
public class AnimationController<T extends AnimatableEntity<?>> {
    @FunctionalInterface
    public interface IAnimationPredicate<P extends AnimatableEntity<?>> {
        PlayState test(AnimationEvent<P> event);
    }

    private final T animatable;
    private final String name;
    private final IAnimationPredicate<T> predicate;
    private final List<BoneAnimationQueue> boneAnimationQueues = new ArrayList<>();
    private AnimationBuilder currentAnimationBuilder;
    private Animation currentAnimation;
    private double animationStartTick = -1;
    private PlayState lastPlayState = PlayState.STOP;

    public AnimationController(T animatable, String name, IAnimationPredicate<T> predicate) {
        this.animatable = animatable;
        this.name = name;
        this.predicate = predicate;
    }

    public String getName() {
        return name;
    }

    public List<BoneAnimationQueue> getBoneAnimationQueues() {
        return boneAnimationQueues;
    }

    /** Plays the builder's first clip (looked up in the model's animation file); the same builder again keeps a found clip running. */
    public void setAnimation(AnimationBuilder builder) {
        if (builder == null || builder.getRawAnimationList().isEmpty()) {
            currentAnimationBuilder = null;
            currentAnimation = null;
            return;
        }
        if (builder.equals(currentAnimationBuilder) && currentAnimation != null) {
            return;
        }
        currentAnimationBuilder = builder;
        // Only the builder's first clip is used here, while GeckoLib's controller plays every clip
        // in the builder's list, one after another.
        AnimationBuilder.RawAnimation raw = builder.getRawAnimationList().get(0);
        AnimationFile file = GeckoLibCache.getInstance().getAnimations().get(animatable.getAnimationFileLocation());
        currentAnimation = file == null ? null : file.getAnimation(raw.animationName());
        animationStartTick = -1;
    }

    /** Forgets the running clip, so the next setAnimation starts it again. */
    public void clearAnimationCache() {
        currentAnimationBuilder = null;
        currentAnimation = null;
        animationStartTick = -1;
    }

    public AnimationBuilder getCurrentAnimationBuilder() {
        return currentAnimationBuilder;
    }

    public Animation getCurrentAnimation() {
        return currentAnimation;
    }

    public PlayState getLastPlayState() {
        return lastPlayState;
    }

    /** Asks the predicate; while it continues and a clip is found, the controller drives every given bone. */
    public PlayState process(double tick, List<IBone> bones) {
        lastPlayState = predicate.test(new AnimationEvent<>(animatable, this, tick));
        if (lastPlayState == PlayState.CONTINUE && currentAnimation != null) {
            if (animationStartTick < 0) {
                animationStartTick = tick;
            }
            // Here a clip that does not repeat, including HOLD_ON_LAST_FRAME, drops its bone
            // queues once past its length, so the bones fall back to rest; GeckoLib keeps
            // HOLD_ON_LAST_FRAME on its final frame.
            if (currentAnimation.animationLength > 0 && !currentAnimation.loop.isRepeatingAfterEnd()
                    && tick - animationStartTick > currentAnimation.animationLength) {
                boneAnimationQueues.clear();
                return lastPlayState;
            }
            if (boneAnimationQueues.size() != bones.size()) {
                boneAnimationQueues.clear();
                for (IBone bone : bones) {
                    if (bone instanceof AnimatedGeoBone geo) {
                        boneAnimationQueues.add(new BoneAnimationQueue(bone, geo.geoBone().rotationX,
                                geo.geoBone().rotationY, geo.geoBone().rotationZ));
                    } else {
                        boneAnimationQueues.add(new BoneAnimationQueue(bone, 0, 0, 0));
                    }
                }
            }
        } else {
            boneAnimationQueues.clear();
        }
        return lastPlayState;
    }
}
