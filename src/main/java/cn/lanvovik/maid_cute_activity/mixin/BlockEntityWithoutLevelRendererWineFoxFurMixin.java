/*
 * Takes over renderByItem from its start for item stacks whose block is a WineFoxFurBedBlock. It
 * draws those stacks with WineFoxFurBedClientRenderer.renderItemBed and then cancels, so the rest
 * of the method does not run for them. Every other stack continues through the normal method.
 */
package cn.lanvovik.maid_cute_activity.mixin;

import cn.lanvovik.maid_cute_activity.WineFoxFurBedBlock;
import cn.lanvovik.maid_cute_activity.WineFoxFurBedClientRenderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BlockEntityWithoutLevelRenderer.class)
public abstract class BlockEntityWithoutLevelRendererWineFoxFurMixin {
    @Inject(
            method = "renderByItem",
            at = @At("HEAD"),
            cancellable = true
    )
    private void mca$renderWineFoxFurBedItem(
            ItemStack stack,
            ItemDisplayContext displayContext,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            int packedOverlay,
            CallbackInfo ci
    ) {
        // Items that are not block items, or whose block is another type, fall through untouched.
        if (stack.getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof WineFoxFurBedBlock) {
            // displayContext is not passed on, so the bed is drawn the same way in every display
            // context.
            WineFoxFurBedClientRenderer.renderItemBed(poseStack, bufferSource, packedLight, packedOverlay);
            // Cancelling after drawing skips the rest of the renderer's method for this stack
            // only.
            ci.cancel();
        }
    }
}
