/*
 * Client-to-server message that carries only the UUID of the maid whose hold_hand gesture should
 * end. The client sends it when the right button is released or another maid is picked. Its codec
 * writes and reads that single UUID. handle passes the UUID, the sender and the level's game time
 * to HoldHandHandler.onEnd on the server thread.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → Server: right-click release ends the hold_hand gesture.
 */
public record HoldHandEndPacket(UUID maidId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HoldHandEndPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "hold_hand_end")
    );

    /**
     * The UUID is the only field on the wire; a packet is decoded by reading it and passing it to
     * the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HoldHandEndPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    HoldHandEndPacket::maidId,
                    HoldHandEndPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Assumes the packet was received on the server, where context.player() is a ServerPlayer and
     * its level a ServerLevel.
     */
    public static void handle(HoldHandEndPacket packet, IPayloadContext context) {
        // enqueueWork moves the handling from the network thread onto the main server thread,
        // where the level and maid are read.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            ServerLevel level = (ServerLevel) player.level();
            HoldHandHandler.onEnd(player, packet.maidId(), level, level.getGameTime());
        });
    }
}
