/*
 * Carries a maid's entity id from client to server as one VarInt. The server answers with that
 * maid's stats. handle defers its work through enqueueWork, so the entity lookup and stat read run
 * on the main server thread. The request is dropped silently unless the id names a tamed, living
 * maid owned by the sending player. Only then are the stats fetched, or created if absent, and
 * sent back to that player alone in a MaidStatsSyncPacket.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: request to open/refresh the maid stats GUI for a specific maid entity.
 */
public record MaidStatsRequestPacket(int maidEntityId) implements CustomPacketPayload {

    public static final Type<MaidStatsRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "maid_stats_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MaidStatsRequestPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, MaidStatsRequestPacket::maidEntityId,
                    MaidStatsRequestPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MaidStatsRequestPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            ServerLevel level = (ServerLevel) player.level();
            // Entity ids are looked up only in the sender's current level, so an id from another
            // dimension resolves to null and is dropped.
            Entity entity = level.getEntity(packet.maidEntityId);

            if (!(entity instanceof EntityMaid maid)) return;
            if (!maid.isTame()) return;
            // This requires strict ownership, with no operator override as in the /set command.
            if (!maid.isOwnedBy(player)) return;
            if (!maid.isAlive()) return;

            MaidStatsHandler.MaidStats stats = MaidStatsHandler.getOrCreateStats(maid);
            PacketDistributor.sendToPlayer(player,
                new MaidStatsSyncPacket(packet.maidEntityId, stats.heart, stats.sleep, stats.food));
        });
    }
}
