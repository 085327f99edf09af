/*
 * Carries one maid's entity id and bow-scaled flag from server to client. The codec writes the id
 * as a VarInt followed by a boolean, and the constructor reads them back in that same order. On
 * the client, handle hands the packet to MaidClientPacketHandler.onMaidBellState, which passes
 * both fields to MaidBellClient once a level is loaded.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S->C：同步女仆的摇铃姿态（bowScaled），客户端收到后交给 MaidBellClient 处理。
 */
public record MaidBellStatePacket(int entityId, boolean bowScaled) implements CustomPacketPayload {
    public static final Type<MaidBellStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath(MaidCuteActivity.MOD_ID, "maid_bell_state"));

    /**
     * Field order in composite fixes the wire layout, so reordering or adding fields changes the
     * byte format both sides must agree on.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MaidBellStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MaidBellStatePacket::entityId,
                    ByteBufCodecs.BOOL, MaidBellStatePacket::bowScaled,
                    MaidBellStatePacket::new
            );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void handle(MaidBellStatePacket packet, IPayloadContext context) {
        // enqueueWork moves the call off the network thread onto the main game thread, so client
        // state and the level are only touched there.
        context.enqueueWork(() -> MaidClientPacketHandler.onMaidBellState(packet));
    }
}
