/*
 * Tells the client whether one maid, identified by entity ID, has started or stopped brushing.
 * STREAM_CODEC writes the ID as a var-int followed by a boolean, and handle forwards the packet on
 * the main thread to MaidClientPacketHandler.onBrushModeState.
 */
package cn.lanvovik.maid_cute_activity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务器 → 客户端：某个女仆的梳毛状态变化。
 *
 * <ul>
 *   <li>{@code active=true}：该女仆当前处于梳毛状态。</li>
 *   <li>{@code active=false}：该女仆的梳毛状态已结束。</li>
 * </ul>
 */
public record BrushModeStatePacket(int entityId, boolean active) implements CustomPacketPayload {

    public static final Type<BrushModeStatePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "brush_mode_state"));

    /**
     * The field order here is the wire order; reordering it breaks decoding for any peer that
     * still uses the old layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BrushModeStatePacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, BrushModeStatePacket::entityId,
                    ByteBufCodecs.BOOL, BrushModeStatePacket::active,
                    BrushModeStatePacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(BrushModeStatePacket packet, IPayloadContext context) {
        // Deferring to the main thread keeps the client state changes off the network thread.
        context.enqueueWork(() -> MaidClientPacketHandler.onBrushModeState(packet));
    }
}
