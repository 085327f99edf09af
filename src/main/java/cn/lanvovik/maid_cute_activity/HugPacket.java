/*
 * Carries one maid entity id from client to server and turns it into a hug on the server thread.
 * The handler drops the request unless the entity is a living, tamed maid owned by the sender, no
 * flatten, pullear, hang or hang-type handler reports her busy, and the hug option is on. It then
 * sets and broadcasts animation 106, raises favorability, sends heart particles and records stats.
 * It also turns her toward the player, shows and broadcasts a random line, and clears any pending
 * loneliness hug request.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.chatbubble.implement.TextChatBubbleData;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;
import com.github.tartaricacid.touhoulittlemaid.network.NetworkHandler;
import com.github.tartaricacid.touhoulittlemaid.network.message.MaidAnimationPackage;
import com.github.tartaricacid.touhoulittlemaid.network.message.SpawnParticlePackage;

import java.util.List;
import java.util.Random;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 客户端 → 服务端：请求女仆执行 hug 动画并对话。
 * 做完好感度 +1 并广播爱心粒子。
 * 处于 压扁 / 拉耳朵 / 吊起 等状态时拦截，因为她被占着没空抱你~
 */
public record HugPacket(int maidEntityId) implements CustomPacketPayload {

    public static final Type<HugPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "hug")
    );

    /**
     * Only the entity id is written, as a VarInt, and read back through the record constructor; a
     * new record component needs its own codec entry here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HugPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, HugPacket::maidEntityId,
                    HugPacket::new
            );

    private static final Random RANDOM = new Random();
    private static final double CHAT_RANGE = 20.0;
    /**
     * Passed to the chat broadcast as a squared distance: 20 * 20 = 400.
     */
    private static final double CHAT_RANGE_SQ = CHAT_RANGE * CHAT_RANGE;

    /**
     * The list is immutable; nextInt(size) picks an index from 0 to 2 with equal chance.
     */
    private static final List<Component> HUG_MESSAGES = List.of(
            Component.literal("最喜欢主人的抱抱啦~"),
            Component.literal("主人的怀里好暖(⁄ ⁄>⁄ ω ⁄<⁄ ⁄)~"),
            Component.literal("主人~抱抱~")
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork moves the body onto the main server thread, where entities and level state are
     * read and changed.
     */
    public static void handle(HugPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Both casts assume the payload is only handled on the server side.
            ServerPlayer player = (ServerPlayer) context.player();
            ServerLevel level = (ServerLevel) player.level();
            // An unknown or stale id yields no maid, and the instanceof check ends the request
            // quietly, as do the checks below; the client gets no reply.
            Entity entity = level.getEntity(packet.maidEntityId());
            if (!(entity instanceof EntityMaid maid)) return;
            if (!maid.isTame()) return;
            if (!maid.isOwnedBy(player)) return;
            if (!maid.isAlive()) return;
            // only allow hug when maid is not busy with other actions
            if (FlattenHandler.isFlattenActive(maid)) return;
            if (PullearHandler.isPullearActive(maid)) return;
            if (HangMaidHandler.isHangActive(maid)) return;
            if (HangTypeHandler.isHangTypeActive(maid)) return;
            // 抱抱功能开关
            if (!ModConfig.CONFIG.hugEnabled.get()) return;

            // 播放 hug 动画 (animationId 106)
            maid.animationId = 106;
            maid.animationRecordTime = System.currentTimeMillis();
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 106));
            // 好感度 +1
            maid.getFavorabilityManager().add(1);
            // 广播爱心粒子
            NetworkHandler.sendToNearby(maid, new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));
            // 抱抱统计
            MaidStatsHandler.onHug(maid, ((ServerLevel) maid.level()).getGameTime());
            // 女仆注视主人
            maid.getLookControl().setLookAt(player);
            // 对话：随机句子作为聊天气泡，并向附近玩家广播
            Component msg = HUG_MESSAGES.get(RANDOM.nextInt(HUG_MESSAGES.size()));
            // The bubble uses the chosen component; the chat broadcast gets a new literal built
            // from its plain text.
            MaidChatBubbles.add(maid, TextChatBubbleData.type2(msg));
            MaidChatMessage.broadcast(maid, Component.literal(msg.getString()), CHAT_RANGE_SQ);
            // 寂寞系统：抱过之后解除自动求抱请求
            LonelinessHandler.resolveAutoRequestHug(maid);
        });
    }
}
