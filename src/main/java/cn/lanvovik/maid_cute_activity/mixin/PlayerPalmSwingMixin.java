/*
 * Replaces the player's arm swing with a horizontal sweep when the main hand holds the palm item.
 * It does so by overriding the main arm's rotations after HumanoidModel.setupAttackAnimation has
 * run.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.ModItems;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 玩家主手持掌攻击时，把主手臂改成水平横扫的挥动动作。
 */
@Mixin(HumanoidModel.class)
public abstract class PlayerPalmSwingMixin {

    @Inject(method = "setupAttackAnimation", at = @At("TAIL"))
    private void maidActivity$palmHorizontalSwing(LivingEntity entity, float ageInTicks, CallbackInfo ci) {
        if (!(entity instanceof Player)) return;
        float attackTime = ((HumanoidModel<?>) (Object) this).attackTime;
        // A zero or negative attackTime means no swing is in progress, so the vanilla pose is left
        // alone.
        if (attackTime <= 0.0F) return;
        if (!entity.getMainHandItem().is(ModItems.PALM.get())) return;

        HumanoidModel<?> model = (HumanoidModel<?>) (Object) this;
        boolean rightArm = entity.getMainArm() == HumanoidArm.RIGHT;
        ModelPart arm = rightArm ? model.rightArm : model.leftArm;
        float progress = Mth.clamp(attackTime, 0.0F, 1.0F);
        arm.xRot = -1.4F;
        // The arm is held raised at xRot -1.4, and its yaw sweeps linearly from -1.2 to 1.2
        // radians as progress goes from 0 to 1, mirrored for a left main arm. Example: progress
        // 0.25 gives -0.6 on a right arm and 0.6 on a left arm.
        arm.yRot = (rightArm ? 1.0F : -1.0F) * Mth.lerp(progress, -1.2F, 1.2F);
        arm.zRot = 0.0F;
    }
}
