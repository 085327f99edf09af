/*
 * Tells one client that a maid's tail-brush session started or ended, and stores that flag in
 * TailBrushClientState on the client's main thread. The client-side interaction checks read this
 * flag to decide whether to consume clicks.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 梳尾巴状态同步（服务端 → 客户端）。
 * 在梳尾巴进入 / 退出时发给对应玩家，客户端写入 {@link TailBrushClientState}。
 */
public record TailBrushStatePacket(int entityId, boolean active) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TailBrushStatePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "tail_brush_state"));

    /**
     * Fields are encoded in this order, a VarInt id then a boolean, and decoded the same way into
     * the constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TailBrushStatePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TailBrushStatePacket::entityId,
            ByteBufCodecs.BOOL, TailBrushStatePacket::active,
            TailBrushStatePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final TailBrushStatePacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> TailBrushClientState.setActive(packet.entityId(), packet.active()));
    }
}
