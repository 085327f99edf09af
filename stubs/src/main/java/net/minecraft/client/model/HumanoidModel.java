// Stand-in for Minecraft's net.minecraft.client.model.HumanoidModel (only the members this mod's mixin targets).
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/** Arm/leg/head parts and the pose set each frame; the attack swing bends the main arm. */
public class HumanoidModel<T extends LivingEntity> {
    public final ModelPart head = new ModelPart();
    public final ModelPart body = new ModelPart();
    public final ModelPart rightArm = new ModelPart();
    public final ModelPart leftArm = new ModelPart();
    public final ModelPart rightLeg = new ModelPart();
    public final ModelPart leftLeg = new ModelPart();
    /** 0..1 progress of the current swing, 0 when not swinging. */
    public float attackTime;

    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        head.yRot = netHeadYaw * ((float) Math.PI / 180F);
        head.xRot = headPitch * ((float) Math.PI / 180F);
        rightArm.xRot = 0.0F;
        rightArm.yRot = 0.0F;
        rightArm.zRot = 0.0F;
        leftArm.xRot = 0.0F;
        leftArm.yRot = 0.0F;
        leftArm.zRot = 0.0F;
        setupAttackAnimation(entity, ageInTicks);
    }

    /** A plain downward chop of the right arm while attackTime > 0. */
    protected void setupAttackAnimation(T entity, float ageInTicks) {
        if (attackTime <= 0.0F) return;
        float swing = (float) Math.sin(attackTime * Math.PI);
        rightArm.xRot -= swing * 1.2F;
    }
}
