/*
 * Runs after GeoReplacedEntityRenderer.renderEarly finishes and records the pose stack and current
 * GeckoLib model for a maid in BrushBoneCache, keyed by entity ID. Because the injection is at
 * TAIL, the pose stack already includes whatever renderEarly applied. A capture is only made while
 * brushing is active for that maid in BrushClientState, or when hand holding could need the bone
 * positions.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.BrushBoneCache;
import cn.lanvovik.maid_cute_activity.BrushClientState;
import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.core.AnimatableEntity;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.GeoReplacedEntityRenderer;
import com.github.tartaricacid.touhoulittlemaid.geckolib3.geo.animated.AnimatedGeoModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = GeoReplacedEntityRenderer.class, remap = false)
public abstract class BrushBoneMixin {
    @Shadow
    protected AnimatableEntity currentAnimatable;

    @Inject(method = "renderEarly", at = @At("TAIL"), remap = false)
    private void maidActivity$captureBrushBones(
            LivingEntity animatable,
            PoseStack poseStack,
            float partialTick,
            MultiBufferSource bufferSource,
            VertexConsumer buffer,
            int packedLight,
            int packedOverlay,
            float red,
            float green,
            float blue,
            float alpha,
            CallbackInfo ci
    ) {
        // Only maids are captured; other replaced entities return immediately.
        if (!(animatable instanceof EntityMaid maid)) {
            return;
        }
        // The brush state lookup comes first; the hand holding check, which reads the player and
        // the distance, only runs when brushing is inactive.
        if (!BrushClientState.isActive(maid.getId())
                && !maidActivity$needsBonesForHoldHand(maid)) {
            return;
        }

        // Null when no animatable is current, and it is then passed to capture as null.
        AnimatedGeoModel model = currentAnimatable == null ? null : currentAnimatable.getCurrentModel();
        BrushBoneCache.capture(maid.getId(), poseStack, model);
    }

    /** 牵手功能开启、本地玩家主手为空且距离女仆 8 格以内时返回 <code>true</code>。 */
    private static boolean maidActivity$needsBonesForHoldHand(EntityMaid maid) {
        if (!ModConfig.CONFIG.holdHandEnabled.get()) {
            return false;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        // There is no local player before a world is joined, so no capture is made.
        if (player == null) {
            return false;
        }
        if (!player.getMainHandItem().isEmpty()) {
            return false;
        }
        // 64.0 is 8 squared, comparing squared distances without a square root; at 7.9 blocks,
        // 62.41 passes, and at 8.1 blocks, 65.61 fails.
        return player.distanceToSqr(maid) <= 64.0;
    }
}
