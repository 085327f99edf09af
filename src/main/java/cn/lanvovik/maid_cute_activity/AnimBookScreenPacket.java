/*
 * Carries no data and, on receipt, opens the animation book screen on the client's main thread.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AnimBookScreenPacket() implements CustomPacketPayload {
    public static final Type<AnimBookScreenPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "anim_book_screen"));
    /**
     * The unit codec writes no bytes and decodes to the one shared instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AnimBookScreenPacket> STREAM_CODEC = StreamCodec.unit(new AnimBookScreenPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AnimBookScreenPacket packet, IPayloadContext context) {
        // Deferred with enqueueWork because the screen and the level may only be touched on the
        // main thread.
        context.enqueueWork(AnimBookScreen::open);
    }
}
