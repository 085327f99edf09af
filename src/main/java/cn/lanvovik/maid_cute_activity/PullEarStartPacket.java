/*
 * Client-to-server message carrying the UUID of the maid to start an ear pull on. On the server
 * thread the handler checks that the feature is enabled in ModConfig and that the sender is
 * crouching with an empty main hand. It also checks that the UUID resolves in the sender's level
 * to a living maid within 8 blocks. If all checks pass, it hands the maid and sender to
 * PullearHandler.startPullear; any failed check drops the request silently.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** c2s：Shift+单击开始扯耳契约。 */
public record PullEarStartPacket(UUID maidId) implements CustomPacketPayload {

    public static final Type<PullEarStartPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "pull_ear_start"));

    /**
     * Encodes only maidId with the vanilla UUID codec and rebuilds the record through its
     * constructor.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PullEarStartPacket> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, PullEarStartPacket::maidId,
            PullEarStartPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PullEarStartPacket msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ServerPlayer sender = (ServerPlayer) ctx.player();
            if (!ModConfig.CONFIG.pullearEnabled.get()) {
                return;
            }
            if (!sender.isCrouching()) {
                return;
            }
            if (!sender.getMainHandItem().isEmpty()) {
                return;
            }
            ServerLevel level = (ServerLevel) sender.level();
            Entity entity = level.getEntity(msg.maidId);
            if (!(entity instanceof EntityMaid maid) || !maid.isAlive()) {
                return;
            }
            // Compares the squared distance against 64: a maid exactly 8 blocks away is accepted,
            // and one any farther is not.
            if (sender.distanceToSqr(maid) > 8.0 * 8.0) {
                return;
            }
            PullearHandler.startPullear(maid, sender);
        });
    }
}
