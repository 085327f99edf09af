/*
 * Carries a maid's entity id and its heart, sleep and food values from server to client as four
 * VarInts; it is the reply built by MaidStatsRequestPacket.handle. handle defers to the client
 * main thread through enqueueWork before calling MaidClientPacketHandler.onMaidStatsSync, so that
 * handler can touch game and screen state.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client: sends the maid's stats (heart, sleep, food) so the client
 * can display them.
 */
public record MaidStatsSyncPacket(int maidEntityId, int heart, int sleep, int food) implements CustomPacketPayload {

    public static final Type<MaidStatsSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "maid_stats_sync"));

    /**
     * Fields are written and read in this order on both sides, so reordering them changes the wire
     * format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MaidStatsSyncPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MaidStatsSyncPacket::maidEntityId,
                    ByteBufCodecs.VAR_INT, MaidStatsSyncPacket::heart,
                    ByteBufCodecs.VAR_INT, MaidStatsSyncPacket::sleep,
                    ByteBufCodecs.VAR_INT, MaidStatsSyncPacket::food,
                    MaidStatsSyncPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MaidStatsSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> MaidClientPacketHandler.onMaidStatsSync(packet));
    }
}
