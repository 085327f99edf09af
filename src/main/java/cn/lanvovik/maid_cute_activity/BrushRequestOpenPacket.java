/*
 * Payload sent to the client that carries one maid's entity ID; its handler opens
 * BrushRequestScreen for that maid. The codec writes the ID as a var-int and rebuilds the record
 * from it. The TYPE identifier is what the payload is matched by when it is sent and received.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BrushRequestOpenPacket(int maidEntityId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BrushRequestOpenPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "brush_request_open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BrushRequestOpenPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BrushRequestOpenPacket::maidEntityId,
            BrushRequestOpenPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BrushRequestOpenPacket packet, IPayloadContext context) {
        // The screen is opened from enqueued work rather than directly in the handler, because
        // setScreen has to run on the main client thread.
        context.enqueueWork(() -> BrushRequestScreen.open(packet.maidEntityId()));
    }
}
