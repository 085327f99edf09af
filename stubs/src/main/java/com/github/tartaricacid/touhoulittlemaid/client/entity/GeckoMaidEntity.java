// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.client.entity.GeckoMaidEntity (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.client.entity;

import com.github.tartaricacid.touhoulittlemaid.api.entity.IMaid;
import com.github.tartaricacid.touhoulittlemaid.client.animation.gecko.AnimationManager;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.AnimatableEntity;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.controller.AnimationController;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/**
 * The animatable of one maid. Controllers: main, misc, use, parallel0..7 and pre_parallel0..7, each
 * asking the matching AnimationManager predicate. Its animation file is "<ns>:animation/<path>.animation.json"
 * for the maid's model id "<ns>:<path>".
 */
public class GeckoMaidEntity<T extends Mob> extends AnimatableEntity<T> {
    private final IMaid maid;

    public GeckoMaidEntity(T entity, IMaid maid) {
        super(entity);
        this.maid = maid;
        AnimationManager manager = AnimationManager.getInstance();
        addAnimationController(new AnimationController<GeckoMaidEntity<?>>(this, "main", manager::predicateMain));
        addAnimationController(new AnimationController<GeckoMaidEntity<?>>(this, "misc", manager::predicateMisc));
        addAnimationController(new AnimationController<GeckoMaidEntity<?>>(this, "use", manager::predicateUse));
        for (int i = 0; i < 8; i++) {
            String pre = "pre_parallel" + i;
            String par = "parallel" + i;
            addAnimationController(new AnimationController<GeckoMaidEntity<?>>(this, pre, e -> manager.predicateParallel(e, pre)));
            addAnimationController(new AnimationController<GeckoMaidEntity<?>>(this, par, e -> manager.predicateParallel(e, par)));
        }
    }

    public IMaid getMaid() {
        return maid;
    }

    @Override
    public ResourceLocation getAnimationFileLocation() {
        ResourceLocation model = ResourceLocation.parse(maid.getModelId());
        return ResourceLocation.fromNamespaceAndPath(model.getNamespace(), "animation/" + model.getPath() + ".animation.json");
    }
}
