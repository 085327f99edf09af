/*
 * Client-to-server payload with no fields, sent by the sleep-to-day button on the in-bed screen.
 * The server runs NightRaidHandler.sleepToDay for the sender on the main thread.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S：在 InBedChatScreen 点击「直接睡到天亮」时发送。
 */
public record NightRaidSleepToDayPacket() implements CustomPacketPayload {

    public static final Type<NightRaidSleepToDayPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "night_raid_sleep_to_day")
    );

    /**
     * A unit codec writes no bytes and decodes every packet to this one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NightRaidSleepToDayPacket> STREAM_CODEC =
            StreamCodec.unit(new NightRaidSleepToDayPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(NightRaidSleepToDayPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // The handler does nothing when the context player is not a ServerPlayer.
            if (contextPlayer instanceof ServerPlayer player) {
                NightRaidHandler.sleepToDay(player);
            }
        });
    }
}
