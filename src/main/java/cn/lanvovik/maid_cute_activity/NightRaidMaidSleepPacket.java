/*
 * Server-to-client payload with a maid entity id and a sleeping flag. On receipt it adds the id
 * to, or removes it from, the sleeping_on_player set in NightRaidClientState on the main thread.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C：同步女仆的 sleeping_on_player 状态（女仆 entity id，sleeping=true/false）
 */
public record NightRaidMaidSleepPacket(int entityId, boolean sleeping) implements CustomPacketPayload {

    public static final Type<NightRaidMaidSleepPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "night_raid_maid_sleep")
    );

    /**
     * Wire layout is a var-int entity id followed by one boolean, and both sides must keep this
     * order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NightRaidMaidSleepPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, NightRaidMaidSleepPacket::entityId,
                    ByteBufCodecs.BOOL, NightRaidMaidSleepPacket::sleeping,
                    NightRaidMaidSleepPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NightRaidMaidSleepPacket packet, IPayloadContext context) {
        // The target is a set, so a repeated add, or a remove of an id not present, changes
        // nothing.
        context.enqueueWork(() -> NightRaidClientState.setSleepingOnPlayer(packet.entityId(), packet.sleeping()));
    }
}
