/*
 * A client-only renderer for the fur bed block entity. It keeps no state and forwards each frame's
 * pose, buffers, light and overlay, together with the block state, to a shared bed drawing
 * routine.
 */
package cn.lanvovik.maid_cute_activity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class WineFoxFurBedBlockEntityRenderer implements BlockEntityRenderer<WineFoxFurBedBlockEntity> {

    /**
     * The provider context is accepted to match the renderer factory signature but is not stored.
     */
    public WineFoxFurBedBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(WineFoxFurBedBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Only the block state is taken from the block entity; partialTick is not used.
        WineFoxFurBedClientRenderer.renderPlacedBed(blockEntity.getBlockState(), poseStack, bufferSource, packedLight, packedOverlay);
    }
}
