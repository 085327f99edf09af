/*
 * Carries one int bitmap of input flags from client to server. STREAM_CODEC writes it as a
 * var-int. handle runs on the server's main thread through enqueueWork and passes the sending
 * player and the flags to BrushHandler.onControl.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端把当前输入位图发给服务器。
 *
 * <p>位图由 {@link BrushAnimClient#collectFlags} 生成。
 */
public record BrushControlPacket(int flags) implements CustomPacketPayload {

    public static final Type<BrushControlPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "brush_control"));

    /**
     * Small bitmaps encode as a var-int in fewer bytes than a fixed int.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BrushControlPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,
                    BrushControlPacket::flags,
                    BrushControlPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The casts assume the packet was received on the server, where the context player is a
     * ServerPlayer.
     */
    public static void handle(BrushControlPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            ServerLevel level = (ServerLevel) player.level();
            BrushHandler.onControl(player, packet.flags());
        });
    }
}
