/*
 * Carries a maid entity id from client to server and, after checks, starts a tail-brush session
 * through TailBrushHandler.enterTailBrushMode. The handler runs on the main server thread via
 * enqueueWork and resolves the id only in the sender's current level. It returns silently at the
 * first failed check, so a rejected request sends nothing back.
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
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * "女仆梳理尾巴"功能触发包（客户端 → 服务端）。
 * 服务端校验驯服、主人、存活、互斥活动与配置开关后，调用 {@link TailBrushHandler#enterTailBrushMode(EntityMaid, ServerPlayer)}。
 */
public record TailBrushPacket(int maidEntityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TailBrushPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "tail_brush"));

    /**
     * The id is written as a VarInt, the only field on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TailBrushPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, TailBrushPacket::maidEntityId,
            TailBrushPacket::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final TailBrushPacket packet, final IPayloadContext context) {
        // Deferred to the main thread because the session maps and the maid entity are changed
        // there.
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            ServerLevel level = (ServerLevel) player.level();
            // Entity ids are per level, so a maid in another dimension does not resolve here.
            Entity entity = level.getEntity(packet.maidEntityId());
            if (!(entity instanceof EntityMaid maid)) {
                return;
            }

            if (!maid.isTame()) return;
            if (!maid.isOwnedBy(player)) return;
            if (!maid.isAlive()) return;

            // 与其他互动冲突时不进入梳尾巴
            if (FlattenHandler.isFlattenActive(maid)) return;
            if (PullearHandler.isPullearActive(maid)) return;
            if (HangMaidHandler.isHangActive(maid)) return;
            if (HangTypeHandler.isHangTypeActive(maid)) return;

            // 配置开关
            if (!ModConfig.CONFIG.tailBrushEnabled.get()) return;

            TailBrushHandler.enterTailBrushMode(maid, player);
        });
    }
}
