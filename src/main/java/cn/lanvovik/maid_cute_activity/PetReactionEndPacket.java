/*
 * Sends the release of a held right-click for a maid's pet reaction from client to server. The
 * maid is named by UUID, not by entity id. On the main thread the server passes the sender, that
 * UUID, the sender's level and the level's current game time to PetReactionHandler.onEnd. The time
 * is taken when the packet is handled, so it comes from the server's clock.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C2S：右键松开，结束摸头反应（点按/长按由服务端判定）。 */
public record PetReactionEndPacket(UUID maidId) implements CustomPacketPayload {

    public static final Type<PetReactionEndPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "pet_reaction_end"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PetReactionEndPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, PetReactionEndPacket::maidId,
            PetReactionEndPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PetReactionEndPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // A payload with no ServerPlayer behind it is ignored.
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel level = (ServerLevel) player.level();
            PetReactionHandler.onEnd(player, packet.maidId(), level, level.getGameTime());
        });
    }
}
