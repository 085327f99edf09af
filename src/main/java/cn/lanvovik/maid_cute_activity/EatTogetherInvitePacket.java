/*
 * Carries a maid's entity id, encoded as a var-int, and on receipt opens the eat-together invite
 * screen for that id. The handler queues the screen opening through the payload context instead of
 * running it directly, so the screen change happens on the main game thread rather than the
 * network thread.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record EatTogetherInvitePacket(int maidEntityId) implements CustomPacketPayload {
    public static final Type<EatTogetherInvitePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "eat_together_invite"));
    public static final StreamCodec<RegistryFriendlyByteBuf, EatTogetherInvitePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            EatTogetherInvitePacket::maidEntityId,
            EatTogetherInvitePacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(EatTogetherInvitePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> EatTogetherInviteScreen.open(packet.maidEntityId()));
    }
}
