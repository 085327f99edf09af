/*
 * Payload that tells the client whether a maid, given by entity ID, is in a brush request. The
 * codec writes the ID as a var-int followed by a boolean and reads them back in the same order.
 * Its handler passes the packet to MaidClientPacketHandler.onBrushRequestState on the main client
 * thread.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 用于同步女仆“梳理毛发请求(brush request)”状态到客户端。
 */
public record BrushRequestStatePacket(int maidEntityId, boolean active) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BrushRequestStatePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "brush_request_state"));

    /**
     * The order of the fields here is the wire format; both sides must agree on it for decoding to
     * line up.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BrushRequestStatePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, BrushRequestStatePacket::maidEntityId,
            ByteBufCodecs.BOOL, BrushRequestStatePacket::active,
            BrushRequestStatePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BrushRequestStatePacket packet, IPayloadContext context) {
        // Deferred with enqueueWork so the handler runs on the main client thread rather than the
        // network thread.
        context.enqueueWork(() -> MaidClientPacketHandler.onBrushRequestState(packet));
    }
}
