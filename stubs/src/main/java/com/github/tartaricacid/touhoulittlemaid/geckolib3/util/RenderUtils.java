// Stand-in for Touhou Little Maid's com.github.tartaricacid.touhoulittlemaid.geckolib3.util.RenderUtils (only the members this mod calls).
package com.github.tartaricacid.touhoulittlemaid.geckolib3.util;

import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoBone;
import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Matrix4f;

public class RenderUtils {
    /** Applies a bone's transform to the top matrix: position offset, then rotation and scale about its pivot (model units are 1/16 block). */
    public static void prepMatrixForBone(PoseStack poseStack, AnimatedGeoBone bone) {
        Matrix4f pose = poseStack.last().pose();
        pose.translate(-bone.getPositionX() / 16f, bone.getPositionY() / 16f, bone.getPositionZ() / 16f);
        pose.translate(bone.getPivotX() / 16f, bone.getPivotY() / 16f, bone.getPivotZ() / 16f);
        pose.rotateZ(bone.getRotationZ());
        pose.rotateY(bone.getRotationY());
        pose.rotateX(bone.getRotationX());
        pose.scale(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        pose.translate(-bone.getPivotX() / 16f, -bone.getPivotY() / 16f, -bone.getPivotZ() / 16f);
    }
}
