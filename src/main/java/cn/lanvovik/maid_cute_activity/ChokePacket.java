/*
 * Client-to-server payload that names a maid by entity ID; on the server it toggles that maid's
 * choke event through LonelinessHandler. The handler runs as enqueued work and gives up silently
 * at the first failing check. The checks are: the ID must resolve to a maid in the sender's level,
 * she must be alive, no pullear event may be active on her, and the choke event must be enabled in
 * config.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S：玩家按下 choke 按键，请求切换女仆的 choke 事件。
 *
 * <p>客户端只负责发包。
 */
public record ChokePacket(int maidEntityId) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ChokePacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "choke"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ChokePacket> STREAM_CODEC = StreamCodec
            .composite(
                    ByteBufCodecs.VAR_INT, ChokePacket::maidEntityId,
                    ChokePacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ChokePacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            var player = (ServerPlayer) context.player();
            var level = (ServerLevel) player.level();
            // The ID is resolved only in the sender's own level, so a maid in another level is not
            // found.
            var entity = level.getEntity(packet.maidEntityId());

            // Unknown IDs and entities that aren't maids both end as a no-op.
            if (!(entity instanceof EntityMaid maid)) {
                return;
            }

            // 验证女仆是否存活
            if (!maid.isAlive()) {
                return;
            }

            // pullear 事件进行中时忽略请求
            if (PullearHandler.isPullearActive(maid)) {
                return;
            }

            // 配置关闭 choke 事件时忽略请求
            if (!ModConfig.CONFIG.chokeEventEnabled.get()) {
                return;
            }

            // Reached only after every check above passes; the sender is passed along with the
            // maid.
            LonelinessHandler.toggleChokeEvent(maid, player);
        });
    }
}
