/*
 * Client-to-server notice that a player began holding right-click with the palm on a maid. Only
 * the maid's UUID travels. The server queues the work on its main thread, skips senders that are
 * not a ServerPlayer, and calls WbhurtHandler.onStart with the player, the UUID, the player's
 * level and its game time. These are the same arguments WbhurtEndPacket gives onEnd.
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

/** C2S：手持手掌右键按下女仆，开始按住。 */
public record WbhurtStartPacket(UUID maidId) implements CustomPacketPayload {

    /**
     * The id maid_cute_activity:wbhurt_start is distinct from wbhurt_end, so the two payloads get
     * separate codecs and handlers.
     */
    public static final Type<WbhurtStartPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "wbhurt_start"));

    public static final StreamCodec<RegistryFriendlyByteBuf, WbhurtStartPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, WbhurtStartPacket::maidId,
            WbhurtStartPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(WbhurtStartPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel level = (ServerLevel) player.level();
            WbhurtHandler.onStart(player, packet.maidId(), level, level.getGameTime());
        });
    }
}
