/*
 * Puts a maid's line into the chat of nearby players as a disguised chat message, bound to the
 * CHAT type with the maid as sender. broadcast returns without sending when the config flag is off
 * or when the maid's level is not a server level.
 */
package cn.lanvovik.maid_cute_activity;

import cn.lanvovik.maid_cute_activity.config.ModConfig;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.OutgoingChatMessage;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * 把女仆的台词/提示做成“伪装的聊天消息”显示在聊天栏。可通过配置启用或关闭。
 */
public final class MaidChatMessage {
    private MaidChatMessage() {}

    /**
     * 在服务端把女仆的台词/提示作为聊天栏消息发出。
     *
     * @param maid     台词的来源女仆（用作消息发送者）
     * @param content  台词内容
     * @param rangeSq  距离的平方；只发送给距离平方 <= 该值的玩家
     */
    public static void broadcast(EntityMaid maid, Component content, double rangeSq) {
        if (!ModConfig.CONFIG.maidChatBroadcastEnabled.get()) return;
        if (!(maid.level() instanceof ServerLevel level)) return;
        ChatType.Bound bound = ChatType.bind(ChatType.CHAT, maid);
        OutgoingChatMessage.Disguised message = new OutgoingChatMessage.Disguised(content);
        // Players are filtered by squared distance, so a rangeSq of 16 reaches players up to 4
        // blocks away. One message and binding are built once and reused for each recipient.
        for (Player p : level.players()) {
            if (p.distanceToSqr(maid) <= rangeSq && p instanceof ServerPlayer sp) {
                message.sendToPlayer(sp, false, bound);
            }
        }
    }
}
