/*
 * Carries a maid UUID and a duration in ticks from the server to clients: a positive duration
 * starts the afraid animation, and zero or less stops it. The codec writes the UUID and then the
 * duration as a variable-length int. handle defers the work to the main thread through the payload
 * context.
 */
package cn.lanvovik.maid_cute_activity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 广播加盾触发 → 客户端开始播放 afraid 动画。
 * durationTicks &lt;= 0 表示停止。
 */
public record AfraidWeaponPacket(UUID maidId, int durationTicks) implements CustomPacketPayload {

    /**
     * Both sides must register this same id for the payload to be matched.
     */
    public static final CustomPacketPayload.Type<AfraidWeaponPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "afraid_weapon"));

    /**
     * The order of fields in the codec defines the wire layout. The constructor reference rebuilds
     * the record from the two decoded values in that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AfraidWeaponPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, AfraidWeaponPacket::maidId,
            ByteBufCodecs.VAR_INT, AfraidWeaponPacket::durationTicks,
            AfraidWeaponPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AfraidWeaponPacket packet, IPayloadContext context) {
        // Queuing the work onto the main thread keeps client state changes off the network thread.
        context.enqueueWork(() -> MaidClientPacketHandler.onAfraidWeapon(packet));
    }
}
