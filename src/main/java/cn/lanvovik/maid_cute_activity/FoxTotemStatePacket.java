/*
 * Carries one maid's fox-form flag as a var-int entity id followed by a boolean. handle defers
 * processing to the receiving side's main thread via enqueueWork.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FoxTotemStatePacket(int entityId, boolean foxForm) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<FoxTotemStatePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "fox_totem_state")
    );

    /**
     * The field order here fixes the wire order, and the constructor gets the decoded values in
     * that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FoxTotemStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, FoxTotemStatePacket::entityId,
                    ByteBufCodecs.BOOL, FoxTotemStatePacket::foxForm,
                    FoxTotemStatePacket::new
            );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(FoxTotemStatePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> MaidClientPacketHandler.onFoxTotemState(packet));
    }
}
