/*
 * Tells one client whether a maid is being held, naming her by network entity id rather than UUID;
 * it is encoded as a VarInt then a boolean. HoldHandHandler sends true when a hold starts and
 * false from endHold.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** S2C：服务端通知客户端某女仆的牵手状态。 */
public record HoldHandStatePacket(int entityId, boolean active) implements CustomPacketPayload {

    public static final Type<HoldHandStatePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "hold_hand_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, HoldHandStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, HoldHandStatePacket::entityId,
                    ByteBufCodecs.BOOL, HoldHandStatePacket::active,
                    HoldHandStatePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final HoldHandStatePacket packet, final IPayloadContext context) {
        // The packet is handled on the client thread, through
        // MaidClientPacketHandler.onHoldHandState.
        context.enqueueWork(() -> MaidClientPacketHandler.onHoldHandState(packet));
    }
}
