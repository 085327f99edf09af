/*
 * Draws the fur bed with hand-built vertices. A placed bed is drawn one block half at a time,
 * using the facing and part from its block state. The item form draws the foot at its own origin
 * and the head one block north. Each half is a single box of full block width and depth and HEIGHT
 * tall, turned about the block centre to face its direction. The head shows the texture's upper
 * half and the foot its lower half. box emits six quads, and quad emits four vertices that share
 * one normal.
 */
package cn.lanvovik.maid_cute_activity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.joml.Quaternionf;

/**
 * 酒狐毛床的绘制：放置的方块（每一半单独绘制）与物品形态共用。
 * <p>
 * 每一半是一块床垫长方体；贴图上半部分给床头、下半部分给床尾。
 */
@OnlyIn(Dist.CLIENT)
public final class WineFoxFurBedClientRenderer {

    private static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "textures/block/winefoxfur_bed.png");

    /**
     * Mattress height in blocks (9 pixels, as a vanilla bed).
     */
    private static final float HEIGHT = 9.0F / 16.0F;

    private WineFoxFurBedClientRenderer() {
    }

    /** 放置的床：按 FACING 朝向、按 PART 选床头/床尾，绘制这一格。 */
    public static void renderPlacedBed(BlockState state, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // A state that is not a bed (e.g. the block was just replaced) draws nothing.
        if (!(state.getBlock() instanceof BedBlock)) return;
        renderPart(state.getValue(BedBlock.FACING), state.getValue(BedBlock.PART), poseStack, bufferSource, packedLight, packedOverlay);
    }

    /** 物品形态：床尾在本格，床头在其北侧一格（朝北）。 */
    public static void renderItemBed(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        renderPart(Direction.NORTH, BedPart.FOOT, poseStack, bufferSource, packedLight, packedOverlay);
        // The push and pop keep the minus-one Z shift for the head from leaking into the caller's
        // pose stack.
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.0F, -1.0F);
        renderPart(Direction.NORTH, BedPart.HEAD, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.popPose();
    }

    /**
     * Each call pushes and pops its own pose, so drawing a bed leaves the caller's stack as it
     * found it.
     */
    private static void renderPart(Direction facing, BedPart part, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay) {
        poseStack.pushPose();
        // Turn about the block centre so the head end (local -Z) points along FACING:
        // NORTH 0°, WEST 90°, SOUTH 180°, EAST -90°.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        // toYRot gives SOUTH 0, WEST 90, NORTH 180 and EAST 270. So 180 minus it yields 0, 90, 180
        // and minus 90 degrees for NORTH, WEST, SOUTH and EAST.
        poseStack.mulPose(new Quaternionf().rotationY((float) Math.toRadians(180.0F - facing.toYRot())));
        poseStack.translate(-0.5F, 0.0F, -0.5F);
        // entityCutoutNoCull draws faces from both sides and cuts out transparent texels, so
        // winding mistakes do not hide a face.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(TEXTURE));
        // HEAD samples v from 0 to 0.5 and FOOT from 0.5 to 1, so every face of a half shows that
        // half's strip of the texture.
        float v0 = part == BedPart.HEAD ? 0.0F : 0.5F;
        // The box fills the whole cell, 0 to 1 on X and Z and 0 to HEIGHT (0.5625) on Y, in the
        // rotated local space.
        box(poseStack.last(), consumer, 0.0F, 0.0F, 0.0F, 1.0F, HEIGHT, 1.0F, v0, v0 + 0.5F, light, overlay);
        poseStack.popPose();
    }

    /** 一个长方体的六个面，每个面按外侧逆时针给出四个顶点。 */
    private static void box(PoseStack.Pose pose, VertexConsumer c, float x0, float y0, float z0, float x1, float y1, float z1,
                            float v0, float v1, int light, int overlay) {
        // top / bottom
        quad(pose, c, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, 0, 1, 0, v0, v1, light, overlay);
        quad(pose, c, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, 0, -1, 0, v0, v1, light, overlay);
        // north / south
        quad(pose, c, x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0, 0, 0, -1, v0, v1, light, overlay);
        quad(pose, c, x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1, 0, 0, 1, v0, v1, light, overlay);
        // west / east
        quad(pose, c, x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1, -1, 0, 0, v0, v1, light, overlay);
        quad(pose, c, x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0, 1, 0, 0, v0, v1, light, overlay);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer c,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float nx, float ny, float nz, float v0, float v1, int light, int overlay) {
        // u runs from 0 to 1 across each quad and v between v0 and v1. The same strip is therefore
        // stretched over every face whatever its size, including the short side faces.
        vertex(pose, c, ax, ay, az, 0.0F, v0, nx, ny, nz, light, overlay);
        vertex(pose, c, bx, by, bz, 0.0F, v1, nx, ny, nz, light, overlay);
        vertex(pose, c, cx, cy, cz, 1.0F, v1, nx, ny, nz, light, overlay);
        vertex(pose, c, dx, dy, dz, 1.0F, v0, nx, ny, nz, light, overlay);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer c, float x, float y, float z, float u, float v,
                               float nx, float ny, float nz, int light, int overlay) {
        // Every vertex is opaque white, so colour comes only from the texture. setNormal takes the
        // pose, so normals turn with the rotation applied in renderPart.
        c.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
