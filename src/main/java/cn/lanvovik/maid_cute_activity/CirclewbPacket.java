/*
 * Defines a network payload that carries a maid's UUID and an on/off flag. Its handler queues
 * MaidClientPacketHandler.onCirclewb to run on the main thread instead of the network thread.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CirclewbPacket(UUID maidId, boolean active) implements CustomPacketPayload {
    public static final Type<CirclewbPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "circlewb"));

    /**
     * The UUID is encoded first and the boolean second. Decoding reads them back in the same order
     * and passes them to the record constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, CirclewbPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, CirclewbPacket::maidId,
            ByteBufCodecs.BOOL, CirclewbPacket::active,
            CirclewbPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers the client update so that it runs on the game thread.
     */
    public static void handle(CirclewbPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> MaidClientPacketHandler.onCirclewb(packet));
    }
}
