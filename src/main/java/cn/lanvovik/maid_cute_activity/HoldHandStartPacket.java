/*
 * Carries a client's request to start a hand hold, or switch its side, to the server: the maid's
 * UUID and a side code, encoded as a UUID followed by a VarInt. The handler defers its work to the
 * server thread and then passes the sender, their level and its current game time to
 * HoldHandHandler.onStart, which checks all of it, side included.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C2S：玩家请求开始/更新牵手（side: 0=左, 1=右）。 */
public record HoldHandStartPacket(UUID maidId, int side) implements CustomPacketPayload {

    public static final Type<HoldHandStartPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "hold_hand_start"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HoldHandStartPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, HoldHandStartPacket::maidId,
                    ByteBufCodecs.VAR_INT, HoldHandStartPacket::side,
                    HoldHandStartPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final HoldHandStartPacket packet, final IPayloadContext context) {
        // enqueueWork runs the lambda on the main thread, where HoldHandHandler's unlocked maps
        // may be touched.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            ServerLevel level = (ServerLevel) player.level();
            HoldHandHandler.onStart(player, packet.maidId(), packet.side(), level, level.getGameTime());
        });
    }
}
