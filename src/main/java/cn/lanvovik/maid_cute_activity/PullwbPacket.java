/*
 * Carries a tail-pull notice from the server to clients as a payload, holding the maid's UUID and
 * the chosen message index. The codec writes the UUID first and then the index as a VarInt, and
 * the handler queues the client reaction with enqueueWork so it runs as scheduled work rather than
 * inside the network callback.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server → Client：拉尾巴触发通知。
 */
public record PullwbPacket(UUID maidId, int messageIndex) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PullwbPacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "pullwb"));

    /**
     * The getter/codec pairs must follow the order of the record constructor's parameters, because
     * composite passes decoded values to PullwbPacket::new in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PullwbPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    PullwbPacket::maidId,
                    ByteBufCodecs.VAR_INT,
                    PullwbPacket::messageIndex,
                    PullwbPacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PullwbPacket message, IPayloadContext context) {
        context.enqueueWork(() -> MaidClientPacketHandler.onPullwb(message));
    }
}
