/*
 * Reports from client to server which part of a maid the player right-clicked while brushing. The
 * maid is sent by UUID and the part as a var-int using the numbers from
 * BrushBoneCache.classifyBone. handle runs on the server thread and passes the player, UUID, part
 * and the player's level to BrushHandler.onBrushPart.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端右键点击梳毛中的女仆时发给服务器。
 *
 * <p>字段：
 * <ul>
 *   <li>{@code maidId} — 被点击的女仆 UUID</li>
 *   <li>{@code part} — 一级部位常量（见 {@link BrushBoneCache#classifyBone}）</li>
 * </ul>
 */
public record BrushPartPacket(UUID maidId, int part) implements CustomPacketPayload {

    public static final Type<BrushPartPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "brush_part"));

    /**
     * The UUID is encoded first and the part second; both sides must use this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BrushPartPacket> STREAM_CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC,
                    BrushPartPacket::maidId,
                    ByteBufCodecs.VAR_INT,
                    BrushPartPacket::part,
                    BrushPartPacket::new
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BrushPartPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            ServerLevel level = (ServerLevel) player.level();
            // The player's own level is passed so the handler can find the maid by UUID in that
            // level.
            BrushHandler.onBrushPart(player, packet.maidId(), packet.part(), level);
        });
    }
}
