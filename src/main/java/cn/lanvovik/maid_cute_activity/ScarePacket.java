/*
 * Network payload carrying a maid's UUID and a scare length in ticks from the server to clients.
 * The codec writes the UUID and then a variable-length int, and handle passes the decoded record
 * to the client handler.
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
 * Server -> All nearby clients: "maid UUID is now in scare state for durationTicks".
 */
public record ScarePacket(UUID maidId, int durationTicks) implements CustomPacketPayload {

    public static final Type<ScarePacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "scare")
    );

    /**
     * Field order here fixes the wire order. The int is a VarInt, so short durations take fewer
     * bytes, and zero or negative values are sent unchanged.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ScarePacket> STREAM_CODEC = StreamCodec.composite(
        UUIDUtil.STREAM_CODEC,
        ScarePacket::maidId,
        ByteBufCodecs.VAR_INT,
        ScarePacket::durationTicks,
        ScarePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ScarePacket packet, IPayloadContext context) {
        // enqueueWork moves the call off the network thread onto the game thread, so the client
        // handler can touch the level and entities.
        context.enqueueWork(() -> MaidClientPacketHandler.onScare(packet));
    }
}
