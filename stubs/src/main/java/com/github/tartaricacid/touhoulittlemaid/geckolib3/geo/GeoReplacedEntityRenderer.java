// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.GeoReplacedEntityRenderer (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.geo;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.AnimatableEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws an entity through its animatable. Nothing is drawn here: render() ticks the animatable's
 * processor and runs renderEarly, which leaves the pose stack at the entity's position.
 */
public class GeoReplacedEntityRenderer<T> {
    protected AnimatableEntity currentAnimatable;

    public void render(LivingEntity entity, AnimatableEntity<?> animatable, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        this.currentAnimatable = animatable;
        poseStack.pushPose();
        animatable.getAnimationProcessor().tickAnimation(entity.tickCount + partialTick);
        renderEarly(entity, poseStack, partialTick, bufferSource, null, packedLight, 0, 1, 1, 1, 1);
        poseStack.popPose();
    }

    public void renderEarly(LivingEntity animatable, PoseStack poseStack, float partialTick, MultiBufferSource bufferSource,
                            VertexConsumer buffer, int packedLight, int packedOverlay,
                            float red, float green, float blue, float alpha) {
        // Model space: rotate to the body yaw (no translation: the caller's stack is entity-relative).
        poseStack.last().pose().rotateY((float) Math.toRadians(180f - animatable.yBodyRot));
    }
}
