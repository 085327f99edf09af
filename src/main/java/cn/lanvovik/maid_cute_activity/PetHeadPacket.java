/*
 * Client-to-server payload that carries a maid's network entity id. On the server, handle silently
 * stops unless every check passes: the maid exists, is tame, is owned by the sender and is alive.
 * No Flatten, Pullear, HangMaid or HangType interaction may be active, and petting must be enabled
 * in config. It then sets animation 105 and sends it to nearby clients, adds one favorability
 * point and sends heart particles. It also records the petting in stats, turns the maid toward the
 * player, and shows a random message as a bubble and a 20-block chat broadcast. Last, it resolves
 * any loneliness petting request.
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
 * 抚摸头部的网络包（客户端 -> 服务端）。
 * 同时触发动画、心形粒子、好感度增长和聊天气泡。
 */
public record PetHeadPacket(int maidEntityId) implements CustomPacketPayload {
    /**
     * The payload id is maid_cute_activity:pet_head.
     */
    public static final Type<PetHeadPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("maid_cute_activity", "pet_head"));

    /**
     * The id is written as a VarInt, so small entity ids take few bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PetHeadPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PetHeadPacket::maidEntityId,
            PetHeadPacket::new);

    /**
     * One shared generator picks the message index.
     */
    private static final Random RANDOM = new Random();

    /**
     * 聊天气泡/MSG 显示范围（方块）
     */
    private static final double CHAT_RANGE = 20.0;
    /**
     * 聊天广播范围平方。
     */
    private static final double CHAT_RANGE_SQ = CHAT_RANGE * CHAT_RANGE;

    /**
     * 抚摸时随机选用的聊天内容。
     */
    private static final List<Component> PET_HEAD_MESSAGES = List.of(
            Component.literal("唔...被主人摸头好安心呀～（蹭蹭)"),
            Component.literal("这样轻轻地摸头，心里都暖起来了（*/∇＼*）"),
            Component.literal("嘿嘿，再摸一下嘛…酒狐很喜欢～＼(≧▽≦)／"),
            Component.literal("主人手心的温度...好温柔呀...")
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * 服务端处理：总入口，统一触发动画、粒子、好感度和聊天。
     */
    public static void handle(PetHeadPacket packet, IPayloadContext context) {
        // enqueueWork moves the handling onto the server thread, where the level and entity may be
        // changed.
        context.enqueueWork(() -> {
            // The cast relies on this payload being handled on the server, where the sending
            // player is a ServerPlayer.
            ServerPlayer player = (ServerPlayer) context.player();
            ServerLevel level = (ServerLevel) player.level();
            // An unknown id gives null, which fails the instanceof test below.
            Entity entity = level.getEntity(packet.maidEntityId());

            // Every check returns without any reply, so a rejected pet leaves no trace on either
            // side.
            if (!(entity instanceof EntityMaid maid)) {
                return;
            }

            // ── 基础验证：所有权、存活状态、Flatten 互斥 ────────────
            if (!maid.isTame()) {
                return;
            }

            if (!maid.isOwnedBy(player)) {
                return;
            }

            if (!maid.isAlive()) {
                return;
            }

            // Flatten 期间不响应
            if (FlattenHandler.isFlattenActive(maid)) {
                return;
            }

            // Pullear 期间不响应
            if (PullearHandler.isPullearActive(maid)) {
                return;
            }

            // HangMaid 挂件期间不响应
            if (HangMaidHandler.isHangActive(maid)) {
                return;
            }

            // 蹲抱模式期间不响应
            if (HangTypeHandler.isHangTypeActive(maid)) {
                return;
            }

            // 配置是否启用抚摸
            if (!ModConfig.CONFIG.petHeadEnabled.get()) {
                return;
            }

            // ── 触发表情动画 petHead (action_id=105) ────────
            maid.animationId = 105;
            // The start time is stored next to the id, so the running animation can be timed.
            maid.animationRecordTime = System.currentTimeMillis();
            // Nearby clients are told the new animation id for this maid.
            NetworkHandler.sendToNearby(maid, new MaidAnimationPackage(maid.getId(), 105));

            // ── 触发心形粒子和好感度增长 ──────────────────────────
            maid.getFavorabilityManager().add(1);
            // Heart particles go to clients near the maid, not only to the sender.
            NetworkHandler.sendToNearby(maid,
                    new SpawnParticlePackage(maid.getId(), SpawnParticlePackage.Type.HEART));
            // The stats handler gets the level's game time, in ticks, as the moment of petting.
            MaidStatsHandler.onPetHead(maid, ((ServerLevel) maid.level()).getGameTime());

            // ── 转头看向主人 ──────────────────────────────────────
            maid.getLookControl().setLookAt(player);

            // ── 触发聊天气泡+MSG，聊天范围仅 20 格（平方为400） ────────
            Component msg = PET_HEAD_MESSAGES.get(RANDOM.nextInt(PET_HEAD_MESSAGES.size()));
            // A bubble is added to the maid, and the same text goes to chat below.
            MaidChatBubbles.add(maid, TextChatBubbleData.type2(msg));
            // getString flattens the message to plain text before it is broadcast within 400
            // squared blocks.
            MaidChatMessage.broadcast(maid, Component.literal(msg.getString()), CHAT_RANGE_SQ);

            // ── 处理孤独感的自动摸头请求 ──
            LonelinessHandler.resolveAutoRequestPetHead(maid);
        });
    }
}
