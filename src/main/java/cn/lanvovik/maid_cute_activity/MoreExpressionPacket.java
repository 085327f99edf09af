/*
 * Carries a maid's UUID, an animation index and a duration in ticks as a network payload, and
 * hands each received packet to MaidClientPacketHandler.onMoreExpression on the main game thread.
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

public record MoreExpressionPacket(UUID maidId, int animIndex, int durationTicks) implements CustomPacketPayload {
    public static final Type<MoreExpressionPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "more_expression")
    );

    /**
     * The order of fields in the codec fixes the wire layout: UUID first, then animIndex and
     * durationTicks as variable-length ints, so both sides must share this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MoreExpressionPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    MoreExpressionPacket::maidId,
                    ByteBufCodecs.VAR_INT,
                    MoreExpressionPacket::animIndex,
                    ByteBufCodecs.VAR_INT,
                    MoreExpressionPacket::durationTicks,
                    MoreExpressionPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(MoreExpressionPacket packet, IPayloadContext context) {
        // enqueueWork defers the call from the network thread to the main thread, where game and
        // render state may be touched.
        context.enqueueWork(() -> MaidClientPacketHandler.onMoreExpression(packet));
    }
}
