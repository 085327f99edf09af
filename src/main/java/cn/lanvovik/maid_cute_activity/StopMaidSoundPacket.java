/*
 * Carries a maid's entity id and a sound id from server to client. The codec writes the id as a
 * var-int followed by the resource location. Handling passes the packet to
 * MaidClientPacketHandler.onStopMaidSound, queued onto the client's main thread.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S→C：通知客户端停止女仆正在播放的指定声音。
 */
public record StopMaidSoundPacket(int entityId, ResourceLocation soundId) implements CustomPacketPayload {

    public static final Type<StopMaidSoundPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "stop_maid_sound"));
    /**
     * The composite codec reads and writes fields in the listed order and passes them to the
     * canonical constructor, so this order must match the record's components.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, StopMaidSoundPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StopMaidSoundPacket::entityId,
            ResourceLocation.STREAM_CODEC, StopMaidSoundPacket::soundId,
            StopMaidSoundPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(StopMaidSoundPacket packet, IPayloadContext context) {
        // enqueueWork moves the handler off the network thread, so it can touch client world and
        // sound state.
        context.enqueueWork(() -> MaidClientPacketHandler.onStopMaidSound(packet));
    }
}
