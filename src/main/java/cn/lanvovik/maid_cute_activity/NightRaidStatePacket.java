/*
 * Server-to-client boolean that tells the client whether its player is in a night raid. On receipt
 * NightRaidClient.onStatePacket records it and, when false, ends free cam, all on the main thread.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C：同步玩家是否在夜袭关卡
 */
public record NightRaidStatePacket(boolean active) implements CustomPacketPayload {

    public static final Type<NightRaidStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "night_raid_state")
    );

    /**
     * Sent as a single boolean byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NightRaidStatePacket> STREAM_CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, NightRaidStatePacket::active, NightRaidStatePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NightRaidStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> NightRaidClient.onStatePacket(packet.active()));
    }
}
