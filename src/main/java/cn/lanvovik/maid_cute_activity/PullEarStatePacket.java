/*
 * Server-to-client message carrying one boolean that tells whether an ear pull is active. Handling
 * is queued onto the client thread and passed to MaidClientPacketHandler.onPullEarState.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** s2c：契约开始/结束，供客户端拦截交互键。 */
public record PullEarStatePacket(boolean active) implements CustomPacketPayload {

    public static final Type<PullEarStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "pull_ear_state"));

    /**
     * A single bool field is the whole wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PullEarStatePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, PullEarStatePacket::active,
            PullEarStatePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork runs the handling on the client main thread instead of the network thread.
     */
    public static void handle(PullEarStatePacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> MaidClientPacketHandler.onPullEarState(msg));
    }
}
