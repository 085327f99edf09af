// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource (only the members this mod calls).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);
}
