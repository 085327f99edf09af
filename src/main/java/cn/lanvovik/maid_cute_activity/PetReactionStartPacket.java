/*
 * Client-to-server signal that a player pressed right-click on a maid to start the pet reaction.
 * The codec holds only the maid's UUID. handle queues the work on the main thread, where
 * PetReactionHandler.onStart receives the sender, the UUID, the sender's level and that level's
 * game time. It is paired with PetReactionEndPacket, which passes the same kind of timestamp to
 * onEnd.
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

/** C2S：手持 HAND 右键按下女仆，开始摸头反应。 */
public record PetReactionStartPacket(UUID maidId) implements CustomPacketPayload {

    public static final Type<PetReactionStartPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "pet_reaction_start"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PetReactionStartPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, PetReactionStartPacket::maidId,
            PetReactionStartPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PetReactionStartPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel level = (ServerLevel) player.level();
            // The UUID is passed as is; finding the maid in the level is left to
            // PetReactionHandler.
            PetReactionHandler.onStart(player, packet.maidId(), level, level.getGameTime());
        });
    }
}
