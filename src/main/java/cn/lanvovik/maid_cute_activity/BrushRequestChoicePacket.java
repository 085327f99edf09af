/*
 * Sends the player's answer to a maid's brushing request from client to server, as a var-int
 * entity ID and a var-int choice. handle runs on the server thread, ignores a sender that is not a
 * ServerPlayer or an ID that does not resolve to a maid in the player's level, and otherwise
 * passes the maid and choice to BrushRequestHandler.onChoice.
 */
package cn.lanvovik.maid_cute_activity;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端把玩家对女仆梳毛请求的选择上报给服务器。
 *
 * <p>{@link #CHOICE_AGREE}：同意；{@link #CHOICE_BUSY}：以忙为由拒绝；{@link #CHOICE_ANGRY}：生气地拒绝。
 */
public record BrushRequestChoicePacket(int maidEntityId, int choice) implements CustomPacketPayload {

    /**
     * These are the only choice values defined here; handle passes any other value through
     * unchanged to BrushRequestHandler.onChoice.
     */
    public static final int CHOICE_AGREE = 0;
    public static final int CHOICE_BUSY = 1;
    public static final int CHOICE_ANGRY = 2;

    public static final Type<BrushRequestChoicePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "brush_request_choice"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BrushRequestChoicePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, BrushRequestChoicePacket::maidEntityId,
                    ByteBufCodecs.VAR_INT, BrushRequestChoicePacket::choice,
                    BrushRequestChoicePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BrushRequestChoicePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // This pattern test drops the packet when the context has no server-side player.
            if (!(context.player() instanceof ServerPlayer player)) return;
            ServerLevel level = (ServerLevel) player.level();
            // The maid is found by its numeric entity ID in the sender's current level, so a maid
            // in another dimension is not found and the packet is dropped.
            Entity entity = level.getEntity(packet.maidEntityId());
            if (!(entity instanceof EntityMaid maid)) return;
            BrushRequestHandler.onChoice(player, maid, packet.choice());
        });
    }
}
