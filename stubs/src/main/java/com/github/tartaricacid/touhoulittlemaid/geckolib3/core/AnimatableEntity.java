// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.core.AnimatableEntity (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.core;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.controller.AnimationController;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.processor.AnimationProcessor;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoBone;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

/** Client-side animation holder of one entity: its model, its controllers and their processor. */
public abstract class AnimatableEntity<E> {
    protected final E entity;
    private final List<AnimationController<?>> controllers = new ArrayList<>();
    private final AnimationProcessor animationProcessor;
    private AnimatedGeoModel currentModel = new AnimatedGeoModel();

    protected AnimatableEntity(E entity) {
        this.entity = entity;
        this.animationProcessor = new AnimationProcessor(this);
    }

    public E getEntity() {
        return entity;
    }

    public abstract ResourceLocation getAnimationFileLocation();

    public AnimatedGeoModel getCurrentModel() {
        return currentModel;
    }

    /** Sets the model and registers its bones with the processor. */
    public void setCurrentModel(AnimatedGeoModel model) {
        this.currentModel = model;
        animationProcessor.clearModelRendererList();
        if (model != null) {
            for (AnimatedGeoBone bone : model.allBones()) {
                animationProcessor.registerModelRenderer(bone);
            }
        }
    }

    public AnimationProcessor getAnimationProcessor() {
        return animationProcessor;
    }

    public void addAnimationController(AnimationController<?> controller) {
        controllers.add(controller);
    }

    public List<AnimationController<?>> getAnimationControllers() {
        return controllers;
    }

    public AnimationController<?> getController(String name) {
        for (AnimationController<?> controller : controllers) {
            if (controller.getName().equals(name)) {
                return controller;
            }
        }
        return null;
    }
}
